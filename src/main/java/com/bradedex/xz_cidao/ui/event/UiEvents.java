package com.bradedex.xz_cidao.ui.event;

/**
 * The event holders under the name some screens use; the events themselves are UiStateHolders'.
 */
public class UiEvents extends UiStateHolders {
}
