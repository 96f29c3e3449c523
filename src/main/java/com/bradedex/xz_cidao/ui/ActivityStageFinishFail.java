package com.bradedex.xz_cidao.ui;

/**
 * Stage-failure screen: the same pages as ActivityStageFinish with the fail art on the summary.
 */
public class ActivityStageFinishFail extends ActivityStageFinish {

    @Override
    protected boolean isSucc() {
        return false;
    }
}
