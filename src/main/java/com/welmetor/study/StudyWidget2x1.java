/*
 * Widget provider that always draws the tiny layout, at any size.
 */
package com.welmetor.study;

public class StudyWidget2x1 extends StudyWidget {
    @Override public final int getLayoutId() { return R.layout.widget_tiny; }
}
