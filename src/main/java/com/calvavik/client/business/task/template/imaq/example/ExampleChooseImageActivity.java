/*
 * Opens one of two fragments, chosen by the "taskType" value in the intent's "params" bundle, and
 * passes that bundle on as the fragment's arguments.
 */
package com.calvavik.client.business.task.template.imaq.example;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

public class ExampleChooseImageActivity extends BaseFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle b = i.getBundleExtra("params");
        // Type 1 selects ExampleChooseImageFragment. A missing bundle or any other type selects
        // RedoExampleChooseImageFragment, which gets null arguments when the bundle is absent.
        if (b != null && b.getInt("taskType") == 1) {
            ExampleChooseImageFragment frg = new ExampleChooseImageFragment();
            frg.setArguments(i.getBundleExtra("params"));
            FragmentMediator fm = getFragmentMediator();
            fm.addFragment(this, frg);
        } else {
            RedoExampleChooseImageFragment frg = new RedoExampleChooseImageFragment();
            frg.setArguments(i.getBundleExtra("params"));
            FragmentMediator fm = getFragmentMediator();
            fm.addFragment(this, frg);
        }

    }
}
