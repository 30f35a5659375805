/*
 * Widget provider that always draws the single-row layout, at any size.
 */
package com.welmetor.study;

public class StudyWidget4x1 extends StudyWidget {
    @Override public final int getLayoutId() { return R.layout.widget_row; }
}
