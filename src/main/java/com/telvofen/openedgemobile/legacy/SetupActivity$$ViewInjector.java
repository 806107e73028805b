/*
 * Binds the setup screen's views and click handlers onto a SetupActivity. The inject method finds
 * each required view by id through the ButterKnife finder and casts it into the matching public
 * field of the target. Where the view has a handler, inject also attaches a
 * DebouncingOnClickListener that forwards the click to the target's method. The reset method
 * clears those field references again. The view lookups only succeed once the layout is set, so
 * SetupActivity calls ButterKnife.inject after setContentView. The description string passed with
 * each lookup names the field and method, so a missing or mistyped view is reported by name.
 */
package com.telvofen.openedgemobile.legacy;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.telvofen.openedgemobile.R;

/**
 * The type bound to SetupActivity lets the field writes and handler calls below compile directly
 * against that class's public members.
 */
public class SetupActivity$$ViewInjector<T extends SetupActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. Each block overwrites it before attaching a listener,
    // so each listener goes on the view that was just found, not on an earlier one.
    View view;
    view = (View) finder.findRequiredView(source, R.id.radioGroupSwipers, "field 'radioGroupSwiperList'");
    target.radioGroupSwiperList = (RadioGroup) finder.castView(view, R.id.radioGroupSwipers, "field 'radioGroupSwiperList'");
    // All five reader radio buttons forward to toggleDetailsPanel, so any change of reader
    // refreshes the labels and the save and test buttons.
    view = (View) finder.findRequiredView(source, R.id.radioBullet, "field 'radioBullet' and method 'toggleDetailsPanel'");
    target.radioBullet = (RadioButton) finder.castView(view, R.id.radioBullet, "field 'radioBullet'");
    // The debouncing listener ignores a second click that arrives in quick succession, so a double
    // tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleDetailsPanel();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.radioShuttle, "field 'radioShuttle' and method 'toggleDetailsPanel'");
    target.radioShuttle = (RadioButton) finder.castView(view, R.id.radioShuttle, "field 'radioShuttle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleDetailsPanel();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.radioUDynamo, "field 'radioUDynamo' and method 'toggleDetailsPanel'");
    target.radioUDynamo = (RadioButton) finder.castView(view, R.id.radioUDynamo, "field 'radioUDynamo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleDetailsPanel();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.radioNone, "field 'radioNone' and method 'toggleDetailsPanel'");
    target.radioNone = (RadioButton) finder.castView(view, R.id.radioNone, "field 'radioNone'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleDetailsPanel();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.radio_anywhere_commerce, "field 'radioAnywhereCommerce' and method 'toggleDetailsPanel'");
    target.radioAnywhereCommerce = (RadioButton) finder.castView(view, R.id.radio_anywhere_commerce, "field 'radioAnywhereCommerce'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleDetailsPanel();
      }
    });
    // Only this handler receives the clicked view. CheckBoxChanged needs it because it reverses
    // the toggle the click has just made.
    view = (View) finder.findRequiredView(source, R.id.checkBoxIsMacAddressSaved, "field 'saveMacAddressCheckBox' and method 'CheckBoxChanged'");
    target.saveMacAddressCheckBox = (CheckBox) finder.castView(view, R.id.checkBoxIsMacAddressSaved, "field 'saveMacAddressCheckBox'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.CheckBoxChanged(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.specificSettings, "field 'settingsHeaderLabel'");
    target.settingsHeaderLabel = (TextView) finder.castView(view, R.id.specificSettings, "field 'settingsHeaderLabel'");
    view = (View) finder.findRequiredView(source, R.id.detailDescription, "field 'settingsDetailLabel'");
    target.settingsDetailLabel = (TextView) finder.castView(view, R.id.detailDescription, "field 'settingsDetailLabel'");
    view = (View) finder.findRequiredView(source, R.id.testButton, "field 'testButton' and method 'testSetup'");
    target.testButton = (Button) finder.castView(view, R.id.testButton, "field 'testButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.testSetup();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.saveButton, "field 'saveButton' and method 'saveSettings'");
    target.saveButton = (Button) finder.castView(view, R.id.saveButton, "field 'saveButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.saveSettings();
      }
    });
    // This layout row and the cancel button only get click handlers, with no field, so reset has
    // nothing to clear for them.
    view = (View) finder.findRequiredView(source, R.id.checkboxSettingLayout, "method 'toggleMacAddress'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toggleMacAddress();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.cancelButton, "method 'cancelForm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.cancelForm();
      }
    });
  }

  /**
   * The reset method nulls only the fields that inject filled. The click listeners stay attached
   * to the views.
   */
  @Override
  public void reset(T target) {
    target.radioGroupSwiperList = null;
    target.radioBullet = null;
    target.radioShuttle = null;
    target.radioUDynamo = null;
    target.radioNone = null;
    target.radioAnywhereCommerce = null;
    target.saveMacAddressCheckBox = null;
    target.settingsHeaderLabel = null;
    target.settingsDetailLabel = null;
    target.testButton = null;
    target.saveButton = null;
  }
}
