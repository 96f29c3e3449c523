package com.bradedex.xz_cidao.ui.event;

/**
 * A chosen download line, handled as HostNodeChangedEvent by the video screen.
 */
public class DownloadLineSwitchedEvent extends UiStateHolders.HostNodeChangedEvent {
    public DownloadLineSwitchedEvent(String text) { super(text); }
}
