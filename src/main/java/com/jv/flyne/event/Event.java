/*
 * Groups event types; UpdateUIEvent carries a count of new articles, set once in its constructor.
 */
package com.jv.flyne.event;

public class Event {

    public static class UpdateUIEvent {

        int newArticleCount;

        public UpdateUIEvent(int newArticleCount) {
            this.newArticleCount = newArticleCount;
        }

        public int getNewArticleCount() {
            return this.newArticleCount;
        }

    }

}
