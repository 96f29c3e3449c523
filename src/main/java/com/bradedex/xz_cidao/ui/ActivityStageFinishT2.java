/*
 * Inherits ActivityStageFinish unchanged, so it shows the success result pages.
 */
package com.bradedex.xz_cidao.ui;

public class ActivityStageFinishT2 extends ActivityStageFinish {

}
