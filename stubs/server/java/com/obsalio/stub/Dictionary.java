// Part of the stand-in for the chat app's servers: the dictionary (s2.dict-server.example and
// s2.dict-service.example). Looks a word up in the word file and answers the HTML page AES-encrypted
// and hex-encoded, the way the app's DictFloater decrypts it.
package com.obsalio.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Dictionary {
    // The same values as the app's string resources type_cipher, key and iv.
    static final String TYPE_CIPHER = "AES/CBC/PKCS5Padding";
    static final String KEY = "chatenglishdict1";
    static final String IV = "chatenglishivec1";

    /** word -> [part of speech, meaning, example] */
    private final Map<String, String[]> words = new HashMap<>();

    /** The word file: one word a line, "word<TAB>part of speech<TAB>meaning<TAB>example"; # starts a comment. */
    Dictionary(Path wordFile) throws IOException {
        for (String line : Files.readAllLines(wordFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            words.put(f[0].trim().toLowerCase(Locale.ROOT), new String[] {
                    f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : ""});
        }
    }

    /** The encrypted answer for a word. */
    String answer(String word) throws Exception {
        String w = word.trim().toLowerCase(Locale.ROOT);
        String[] e = words.get(w);
        String html;
        if (e == null) {
            html = "<div class=\"not-found\"><h3>" + esc(word.trim()) + "</h3>"
                    + "<p>No result found for this word.</p></div>";
        } else {
            html = "<div class=\"entry\"><h3>" + esc(w) + "</h3>"
                    + "<p><i>" + esc(e[0]) + "</i></p>"
                    + "<p>" + esc(e[1]) + "</p>"
                    + (e[2].isEmpty() ? "" : "<p><i>&quot;" + esc(e[2]) + "&quot;</i></p>")
                    + "</div>";
        }
        return encrypt(html);
    }

    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TYPE_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : out) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
