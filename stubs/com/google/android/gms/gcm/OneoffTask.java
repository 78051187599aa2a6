// Stand-in for Play services' GCM OneoffTask: a task run once within an execution window.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    final long windowStart;

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag);
        this.windowStart = builder.windowStart;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long windowStart;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        /**
         * The window end is ignored here, so the task runs as soon as the start delay has passed.
         */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            this.windowStart = windowStartDelaySeconds;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
