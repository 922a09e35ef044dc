// Stand-in for the Answers analytics event, which is not served here: an event is its name.
package com.crashlytics.android.answers;

public class CustomEvent {

    final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }
}
