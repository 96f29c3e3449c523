package com.bradedex.xz_cidao.ui.anim;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the talk room chat list: new lines fade in, removed ones fade out.
 */
public class ChatItemAnimator extends DefaultItemAnimator {
}
