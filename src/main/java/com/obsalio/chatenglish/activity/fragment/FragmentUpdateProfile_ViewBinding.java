/*
 * Binding for FragmentUpdateProfile that extends the FragmentProfile binding: super binds the
 * inherited fields, then this binds the five form fields. unbind clears its own fields and then
 * calls super.unbind. No click listeners are set here, because FragmentUpdateProfile wires them in
 * code.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;

public class FragmentUpdateProfile_ViewBinding extends FragmentProfile_ViewBinding {
	/**
	 * A separate reference from the parent binding's target, so this class has its own once-only
	 * guard.
	 */
	private FragmentUpdateProfile target3;

	public FragmentUpdateProfile_ViewBinding(FragmentUpdateProfile target, View source) {
		super(target, source);

		this.target3 = target;

		target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", Button.class);
		target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btnSave'", Button.class);
		target.layoutBirthday = Utils.findRequiredView(source, R.id.layout_birthday, "field 'layoutBirthday'");
		target.layoutCountry = Utils.findRequiredView(source, R.id.layout_country, "field 'layoutCountry'");
		target.layoutLevel = Utils.findRequiredView(source, R.id.layout_level, "field 'layoutLevel'");
	}

	@Override
	public void unbind() {
		FragmentUpdateProfile target3 = this.target3;
		// A second unbind throws before touching any field.
		if (target3 == null) throw new IllegalStateException("Bindings already cleared.");
		this.target3 = null;

		target3.btnCancel = null;
		target3.btnSave = null;
		target3.layoutBirthday = null;
		target3.layoutCountry = null;
		target3.layoutLevel = null;

		// super.unbind runs last, after this class's fields are cleared, and clears the inherited
		// ones.
		super.unbind();
	}
}
