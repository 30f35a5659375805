/*
 * Widget provider that always draws the tall layout with days and message.
 */
package com.welmetor.study;

public class StudyWidget4x3 extends StudyWidget {
    @Override public final int getLayoutId() { return R.layout.study_widget_tall; }
}
