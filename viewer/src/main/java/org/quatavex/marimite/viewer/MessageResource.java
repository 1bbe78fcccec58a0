/*
 * Holds the viewer's fixed user-facing text, grouped into nested classes by where it appears: tab
 * tooltips, legend labels, connection status, window titles, dialogs and context menu items. Most
 * entries are constants. The few methods format a value into a message or build a title from the
 * server address and JNDI name read from Main.
 */
package org.quatavex.marimite.viewer;

// ハードコーディングされた文字列類
public class MessageResource {
    public static class TabToolTip {
        public static final String NO_LOG = "ログがありません";
        public static final String NO_LIVE = "ライブがありません";
        public static final String NO_SECTION = "このセクションは存在しません";
        public static final String NO_CONNECTION = "ネットワーク接続にエラー";
    }
    
    public static class Legend {
        public static final String MEDIAN = "Median";
        public static final String TAIL = "Tail";
        public static final String WORST = "Worst";
        public static final String LIVE = "Live";
    }
    
    public static class ConnectionStatus {
        public static final String OK = "正常に接続中";
        public static final String NOT_YET_OPEN = "未接続";
        public static String getError(long occured) {
            // The long argument is read as epoch milliseconds; %tF prints the date as
            // year-month-day and %<tR reuses the same argument for hour:minute, both in the
            // default time zone.
            return String.format("エラー: %tF %<tR から接続不能", occured);
        }
    }
    
    public static class TitleBar {
        public static String getRootFrame() {
            // Built on each call rather than stored, so the title follows whatever address and
            // JNDI name Main holds at that moment.
            return Main.getServerAddress() + "/" + Main.getJndiName() + " - Marimite";
        }
        
        public static String getDnDableTabDialog() {
            // The same address/name pair as the root frame title, without the application suffix.
            return Main.getServerAddress() + "/" + Main.getJndiName();
        }
    }
    
    public static class ErrorMessageDialog {
        public static final String NO_CONNECTION_TITLE = "ネットワーク エラー - Marimite";
        public static final String NO_CONNECTION_MESSAGE = "ネットワーク接続に失敗しました。";
    }
    
    public static class ContextMenu {
        public static final String REMOVE_SECTION = "Remove";
        public static final String NAV_NEXT = "Next";
        public static final String NAV_PREV = "Prev";
    }
    
    public static class ConfirmDialog {
        public static final String REMOVE_SECTION_TITLE = "セクションの削除 - Marimite";
        public static String getRemoveSectionMessage(String section) {
            // The section name is substituted as given; a null section prints as the text null.
            return String.format("%s を削除します。よろしいですか？", section);
        }
    }
}
