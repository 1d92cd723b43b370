/*
 * Holds the announcement read from the config answer as value objects with no setters: a response
 * wraps one content, and the content holds a title, a message and up to two buttons, each with a
 * title and a url. Each field is set once by its constructor and only read afterwards.
 * ConfigRequest builds these.
 */
package com.pelvalix.recorder.videorecorder.screenshot.api.model;

/**
 * The server's config answer: an announcement to show at start, if any.
 */
public class AnnouncementResponse {

    /**
     * Null when the answer carried no content object, meaning there is nothing to announce.
     */
    private AnnouncementContent content;

    public AnnouncementResponse(AnnouncementContent content) {
        this.content = content;
    }

    public AnnouncementContent getContent() {
        return content;
    }

    public static class AnnouncementContent {
        private String title;
        private String message;
        /**
         * Either button may be null when the answer left it out.
         */
        private AnnouncementButton leftButton;
        private AnnouncementButton rightButton;

        public AnnouncementContent(String title, String message, AnnouncementButton leftButton,
                                   AnnouncementButton rightButton) {
            this.title = title;
            this.message = message;
            this.leftButton = leftButton;
            this.rightButton = rightButton;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public AnnouncementButton getLeftButton() {
            return leftButton;
        }

        public AnnouncementButton getRightButton() {
            return rightButton;
        }
    }

    public static class AnnouncementButton {
        private String title;
        private String url;

        public AnnouncementButton(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
