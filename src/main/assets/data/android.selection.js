/*
 * The dictionary page's selection script: tells the app, through the "TextSelection" bridge
 * (SelectionSupport / JsBridge), when the user starts a selection, when it changes and when it ends.
 * A change is reported once the selection has stayed still for a moment; the app then reads the
 * selected text and looks it up.
 */
(function ($) {
    var selecting = false;
    var timer = null;

    function bounds(range) {
        var rect = range.getBoundingClientRect();
        return JSON.stringify({left: rect.left, top: rect.top, right: rect.right, bottom: rect.bottom});
    }

    function report() {
        var selection = rangy.getSelection();
        if (selection.rangeCount === 0 || selection.isCollapsed) {
            return;
        }
        var range = selection.getRangeAt(0);
        var root = document.body;
        TextSelection.selectionChanged(rangy.serializePosition(range.startContainer, range.startOffset, root),
            rangy.serializePosition(range.endContainer, range.endOffset, root),
            bounds(range.nativeRange || range), false);
    }

    function onSelectionChange() {
        var text = window.getSelection().toString();
        clearTimeout(timer);
        if ($.trim(text) === "") {
            if (selecting) {
                selecting = false;
                TextSelection.endSelectionMode();
            }
            return;
        }
        if (!selecting) {
            selecting = true;
            TextSelection.startSelectionMode();
        }
        timer = setTimeout(report, 400);
    }

    $(function () {
        rangy.init();
        $(document).on("selectionchange", function () {
            try {
                onSelectionChange();
            } catch (e) {
                TextSelection.jsError(String(e));
            }
        });
    });
})(jQuery);
