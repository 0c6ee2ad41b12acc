/*
 * Binds AlarmFragment's fields to the views of its inflated layout, wires the row and save clicks
 * to its methods, and undoes all of it on unbind. bind only creates an InnerUnbinder, and that
 * constructor does the lookups and sets the listeners. The returned Unbinder keeps the target and
 * every clicked view, so unbind can detach each listener and null each bound field. The fragment
 * keeps that Unbinder from onCreateView and calls unbind in onDestroyView.
 */
package com.obnonex.ttclive.Fragments;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import com.obnonex.ttclive.CustomViews.MyImageView;
import com.obnonex.ttclive.R;

/**Generated view binding for AlarmFragment*/
public class AlarmFragment$$ViewBinder<T extends AlarmFragment> implements ViewBinder<T> {
  /**
   * source is handed unchanged to every finder lookup, so the view it names must already hold the
   * whole alarm layout.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }
  /**
   * Holds the state that lives between binding and unbinding: the target, and one reference per
   * view given a click listener.
   */
  protected static class InnerUnbinder<T extends AlarmFragment> implements Unbinder {
    /**
     * Stays non-null while bound; unbind sets it to null last and checks it first, so it doubles
     * as the "already cleared" flag.
     */
    protected T target;
    /**
     * These twelve fields keep the clicked views only so unbind can detach their listeners; the
     * first eleven are the rows one to eleven, in order.
     */
    private View view2131624119;
    private View view2131624122;
    private View view2131624125;
    private View view2131624128;
    private View view2131624131;
    private View view2131624134;
    private View view2131624137;
    private View view2131624140;
    private View view2131624143;
    private View view2131624146;
    private View view2131624149;

    /**
     * The save button, kept for the same reason as the row views above.
     */
    private View view2131624152;
    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;
      // findRequiredViewAsType finds the view by id and casts it to the given class; the quoted
      // text names the field in the exception thrown when the view is absent.
      target.alarm_one = finder.findRequiredViewAsType(source, R.id.alarm_imageview_one, "field 'alarm_one'", MyImageView.class);
      target.alarm_two = finder.findRequiredViewAsType(source, R.id.alarm_imageview_two, "field 'alarm_two'", MyImageView.class);
      target.alarm_three = finder.findRequiredViewAsType(source, R.id.alarm_imageview_three, "field 'alarm_three'", MyImageView.class);
      target.alarm_four = finder.findRequiredViewAsType(source, R.id.alarm_imageview_four, "field 'alarm_four'", MyImageView.class);
      target.alarm_five = finder.findRequiredViewAsType(source, R.id.alarm_imageview_five, "field 'alarm_five'", MyImageView.class);
      target.alarm_six = finder.findRequiredViewAsType(source, R.id.alarm_imageview_six, "field 'alarm_six'", MyImageView.class);
      target.alarm_seven = finder.findRequiredViewAsType(source, R.id.alarm_imageview_seven, "field 'alarm_seven'", MyImageView.class);
      target.alarm_eight = finder.findRequiredViewAsType(source, R.id.alarm_imageview_eight, "field 'alarm_eight'", MyImageView.class);
      target.alarm_nine = finder.findRequiredViewAsType(source, R.id.alarm_imageview_nine, "field 'alarm_nine'", MyImageView.class);
      target.alarm_ten = finder.findRequiredViewAsType(source, R.id.alarm_imageview_ten, "field 'alarm_ten'", MyImageView.class);
      target.alarm_eleven = finder.findRequiredViewAsType(source, R.id.alarm_imageview_eleven, "field 'alarm_eleven'", MyImageView.class);
      target.progressBar = finder.findRequiredViewAsType(source, R.id.alarm_save_progressbar, "field 'progressBar'", ProgressBar.class);
      // These two fields are plain Views, so no cast type is passed.
      target.alarm_overlay_view = finder.findRequiredView(source, R.id.alarm_overlay, "field 'alarm_overlay_view'");
      target.alarm_main_view = finder.findRequiredView(source, R.id.alarm_main_view, "field 'alarm_main_view'");

      View view;
      // Each row follows the same steps: look up the view, keep it in its field for unbind, then
      // attach a debouncing listener that ignores a click arriving too soon after another.
      view = finder.findRequiredView(source, R.id.alarm_row_one, "method 'alarmByView'");
      view2131624119 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // The clicked view is passed on because alarmByView tells the eleven rows apart by its
          // id.
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_two, "method 'alarmByView'");
      view2131624122 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_three, "method 'alarmByView'");
      view2131624125 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_four, "method 'alarmByView'");
      view2131624128 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_five, "method 'alarmByView'");
      view2131624131 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_six, "method 'alarmByView'");
      view2131624134 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_seven, "method 'alarmByView'");
      view2131624137 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_eight, "method 'alarmByView'");
      view2131624140 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_nine, "method 'alarmByView'");
      view2131624143 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_ten, "method 'alarmByView'");
      view2131624146 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.alarm_row_eleven, "method 'alarmByView'");
      view2131624149 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.alarmByView(p0);
        }
      });
      // The save button's handler takes no argument, so the clicked view is dropped.
      view = finder.findRequiredView(source, R.id.alarm_save_settings, "method 'saveAlarmSettings'");
      view2131624152 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.saveAlarmSettings();
        }
      });
      // These lookups use the same ids as alarm_one to alarm_eleven, so the list holds those same
      // eleven image views in that order, for bulk updates such as switchAll.
      target.listImageViews = Utils.listOf(new MyImageView[]{
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_one, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_two, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_three, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_four, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_five, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_six, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_seven, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_eight, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_nine, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_ten, "field 'listImageViews'"),
          (MyImageView) finder.findRequiredView(source, R.id.alarm_imageview_eleven, "field 'listImageViews'")});
    }

    @Override
    public void unbind() {
      // A second unbind call fails here instead of dereferencing a cleared target.
      if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
      // Nulling the fields lets the fragment drop its destroyed view hierarchy; AlarmFragment's
      // network callbacks check getView() so they don't touch these nulled fields.
      this.target.alarm_one = null;
      this.target.alarm_two = null;
      this.target.alarm_three = null;
      this.target.alarm_four = null;
      this.target.alarm_five = null;
      this.target.alarm_six = null;
      this.target.alarm_seven = null;
      this.target.alarm_eight = null;
      this.target.alarm_nine = null;
      this.target.alarm_ten = null;
      this.target.alarm_eleven = null;
      this.target.progressBar = null;
      this.target.alarm_overlay_view = null;
      this.target.alarm_main_view = null;
      this.target.listImageViews = null;

      // Each listener is removed before its reference is dropped; reversing the two steps would
      // call setOnClickListener on null.
      view2131624119.setOnClickListener(null);
      view2131624119 = null;
      view2131624122.setOnClickListener(null);
      view2131624122 = null;
      view2131624125.setOnClickListener(null);
      view2131624125 = null;
      view2131624128.setOnClickListener(null);
      view2131624128 = null;
      view2131624131.setOnClickListener(null);
      view2131624131 = null;
      view2131624134.setOnClickListener(null);
      view2131624134 = null;
      view2131624137.setOnClickListener(null);
      view2131624137 = null;
      view2131624140.setOnClickListener(null);
      view2131624140 = null;
      view2131624143.setOnClickListener(null);
      view2131624143 = null;
      view2131624146.setOnClickListener(null);
      view2131624146 = null;
      view2131624149.setOnClickListener(null);
      view2131624149 = null;
      view2131624152.setOnClickListener(null);
      view2131624152 = null;
      // Cleared last, so the guard above only trips once every other field is reset.
      this.target = null;
    }
  }
}
