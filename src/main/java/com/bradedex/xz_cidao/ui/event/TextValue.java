package com.bradedex.xz_cidao.ui.event;

/**
 * A chosen download line, handled as HostNodeChangedEvent by the video screen.
 */
public class TextValue extends UiStateHolders.HostNodeChangedEvent {
    public TextValue(String text) { super(text); }
}
