package com.renlero.icebridge.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renlero.icebridge.ui.MiuixRuleConfigScreen;

public class RuleConfigActivity extends BaseActivity {
    /**
     * Request codes for the import and export pickers; onActivityResult forwards only these two to
     * the listener.
     */
    public static final int REQUEST_IMPORT_RULES = 0x4101;
    public static final int REQUEST_EXPORT_RULES = 0x4102;

    /**
     * Built by the rule page; a picked import file or export folder arrives through the two
     * "Picked" callbacks.
     */
    public abstract static class RuleTransferResultListener {
        public abstract void onImportUriPicked(Uri uri);

        public abstract void onImportUriReceived(Uri uri, String source);

        public abstract void onExportTreeUriPicked(Uri treeUri);

        public abstract void onExportTreeUriSelected(Uri treeUri, String source);
    }

    /**
     * Only one listener is held; each call to the setter replaces the previous one.
     */
    private RuleTransferResultListener ruleTransferResultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiuixRuleConfigScreen.install(this);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    public void setRuleTransferResultListener(RuleTransferResultListener listener) {
        this.ruleTransferResultListener = listener;
    }

    public void launchRuleImport(Intent intent) {
        startActivityForResult(intent, REQUEST_IMPORT_RULES);
    }

    public void launchRuleExport(Intent intent) {
        startActivityForResult(intent, REQUEST_EXPORT_RULES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMPORT_RULES || requestCode == REQUEST_EXPORT_RULES) {
            // If no listener has been set, or the pick was cancelled, import and export results are
            // dropped.
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (ruleTransferResultListener != null && uri != null) {
                if (requestCode == REQUEST_IMPORT_RULES) {
                    ruleTransferResultListener.onImportUriPicked(uri);
                } else {
                    ruleTransferResultListener.onExportTreeUriPicked(uri);
                }
            }
        }
    }
}
