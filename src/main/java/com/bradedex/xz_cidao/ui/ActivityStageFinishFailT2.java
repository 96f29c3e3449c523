/*
 * Inherits ActivityStageFinishFail unchanged, so it shows the failure result pages.
 */
package com.bradedex.xz_cidao.ui;

public class ActivityStageFinishFailT2 extends ActivityStageFinishFail {

}
