package com.bradedex.xz_cidao.ui;

/**
 * 从ActivityRecite继承
 */

public class ActivityReciteT2 extends ActivityRecite {

}
