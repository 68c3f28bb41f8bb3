package cn.com.lorlatra.model;

/**
 * Answer of the H5 check request:
 * {"code": 0, "message": "...", "data": {"htmlFileUrl": "...", "online": true}}.
 */
public class CheckH5Model extends BaseResult {
    private Data data = new Data();

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /** Address of the remote H5 page. */
        private String htmlFileUrl;
        /** Whether the app loads the remote page (true) or its local copy (false). */
        private boolean online;

        public String getHtmlFileUrl() {
            return htmlFileUrl;
        }

        public void setHtmlFileUrl(String htmlFileUrl) {
            this.htmlFileUrl = htmlFileUrl;
        }

        public boolean getOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }
    }
}
