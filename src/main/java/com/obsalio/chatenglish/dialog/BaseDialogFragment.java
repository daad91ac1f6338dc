/*
 * Base for dialogs whose subclass supplies a layout id and a setup step. onCreateView inflates
 * that layout, binds the fragment's annotated views with ButterKnife, and only then runs the
 * setup, so setup code can use the bound views.
 */
package com.obsalio.chatenglish.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;

/**
 * A dialog fragment that inflates getLayoutId(), binds its views, then calls setupViews().
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract int getLayoutId();

    protected abstract void setupViews();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment adds the returned view to its
        // container itself.
        View root = inflater.inflate(getLayoutId(), container, false);
        ButterKnife.bind(this, root);
        setupViews();
        return root;
    }

    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
