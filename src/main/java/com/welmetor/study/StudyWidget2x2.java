/*
 * Widget provider that always draws the small layout, at any size.
 */
package com.welmetor.study;

public class StudyWidget2x2 extends StudyWidget {
    @Override public final int getLayoutId() { return R.layout.widget_small; }
}
