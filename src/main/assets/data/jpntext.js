/*
 * jpntext.js: character classes of Japanese text (hiragana, katakana, kanji) for the dictionary
 * page's scripts.
 */
var JpnText = {
    isHiragana: function (c) {
        return c >= "\u3040" && c <= "\u309f";
    },
    isKatakana: function (c) {
        return c >= "\u30a0" && c <= "\u30ff";
    },
    isKanji: function (c) {
        return c >= "\u4e00" && c <= "\u9fff";
    },
    isJapanese: function (text) {
        for (var i = 0; i < text.length; i++) {
            var c = text.charAt(i);
            if (JpnText.isHiragana(c) || JpnText.isKatakana(c) || JpnText.isKanji(c)) {
                return true;
            }
        }
        return false;
    }
};
