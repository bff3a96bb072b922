/*
 * Takes a file shared into the app through the launching intent's EXTRA_STREAM, works out its MIME
 * type, extension and display name, turns away anything not recognised as PDF, and queues the rest
 * for upload. onCreate sets up in-app billing and persistent storage and restores the uploading
 * and processing lists into the shared ConversionDataCenter. A user who is not subscribed, has a
 * conversion running and has not cancelled it is sent back to MainActivity. Otherwise, once
 * read-storage permission is held, getOriginalFileName runs before acceptFileOnActivityResult,
 * because the latter reads mFileDisplayName. Subscribed users upload at once, while others choose
 * in a dialog between buying and a plain upload. startFileUpload saves the item, starts
 * UploadFileService and returns to MainActivity.
 */
package com.cyvetix.pdfcompressor;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.UUID;

public class AcceptFileActivity extends AppCompatActivity {
    private static final String TAG = "ConversionApp";
    /**
     * Request code handed to launchPurchaseFlow; the result comes back through onActivityResult
     * into mHelper.handleActivityResult.
     */
    private static final int REQUEST_PURCHASE_FAST_CONVERSIONS = 202;
    /**
     * Compared with the purchased SKU in mPurchaseBeforeUploadFinishedListener; only this SKU
     * turns on the subscribed flag.
     */
    private static final String SKU_FAST_CONVERSIONS = "com.cyvetix.pdfcompressor.lifetime";
    /**
     * Matched in onRequestPermissionsResult, although only READ_EXTERNAL_STORAGE is ever requested
     * with it.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 201;

    /**
     * mInputExtension and mMimeType are written by both getOriginalFileName and
     * acceptFileOnActivityResult; the later call overwrites the earlier one's values.
     */
    private String mInputExtension;
    private String mMimeType;
    /**
     * Set only by getOriginalFileName; stays null when the provider's cursor has no rows.
     */
    private String mFileDisplayName;
    private PersistantStorage mPersistantStorage;
    private IabHelper mHelper;
    /**
     * Kept in a field so the dialog can retry billing setup when the user taps purchase before
     * setup has finished.
     */
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;
    /**
     * A copy of the launch intent, read again in the permission callback to get the same
     * EXTRA_STREAM URI.
     */
    private Intent mIntent;
    private boolean mSubscribed;
    /**
     * Loaded from storage only for non-subscribed users; for subscribers both flags stay false, so
     * the one-conversion limit in onCreate never applies.
     */
    private boolean mFileInProcess;
    private boolean mCancelled;

    /**
     * Needs a network connection; any failure path shows a toast and finishes. The method resolves
     * type and name, builds a FileItem, accepts only PDF by extension or MIME, stores the item as
     * the selected upload, and then uploads directly or shows the purchase dialog.
     */
    public void acceptFileOnActivityResult(Uri selectedFileUri) {
        String filename = null;

        if (selectedFileUri != null) {

             if (Utils.isNetworkAvailableAndConnected(this)) {
                 // MIME comes from the provider first and the extension from that MIME. If no
                 // extension results, it falls back to the URL's text, so a URI ending
                 // "report.pdf" gives "pdf".
                 mMimeType = getContentResolver().getType(selectedFileUri);
                 mInputExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);

                 if (mInputExtension == null) {
                     mInputExtension = MimeTypeMap.getFileExtensionFromUrl(selectedFileUri.toString());
                 }

                 // Fills in the MIME from the extension only when the provider gave none.
                 if (mMimeType == null && mInputExtension != null) {
                     mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                 }

                 Cursor returnCursor = null;

                 // Each accepted file gets a fresh random UUID as its job ID and starts in the
                 // UPLOADING status.
                 FileItem itemToUpload = new FileItem();
                 itemToUpload.setFileStatus(FileItem.UPLOADING);
                 itemToUpload.setMimeType(mMimeType);
                 itemToUpload.setInputExtension(mInputExtension);
                 itemToUpload.setConversionStatus("RUNNING");
                 itemToUpload.setJobID(UUID.randomUUID().toString());
                 itemToUpload.setFileUri(selectedFileUri.toString());

                try {

                     // A cursor row holds the provider's DISPLAY_NAME, for example "scan.PDF",
                     // which is stored as the item's full filename.
                     returnCursor = getContentResolver().query(selectedFileUri, null, null, null, null, null);

                     if (returnCursor != null && returnCursor.moveToFirst()) {
                         filename = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                         itemToUpload.setFilename(filename); //full name with extension

                         if (mInputExtension == null || mInputExtension.equals("")) {
                             // Takes the text after the last dot, so "scan.PDF" gives "PDF". With
                             // no dot, lastIndexOf is -1 and the whole name becomes the extension.
                             mInputExtension = filename.substring(filename.lastIndexOf('.') + 1, filename.length());
                             itemToUpload.setInputExtension(mInputExtension);

                             if (mMimeType == null) {
                                 mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                                 itemToUpload.setMimeType(mMimeType);
                             }
                         }
                     }

                } catch (Exception e) {
                     // fall back to the name taken from the URI below
                } finally {
                     // The finally block runs whether or not the query threw. A null cursor, from
                     // a null result or an exception, triggers the URI fallback. A cursor with no
                     // rows leaves filename null, which ends in the "try again" branch.
                     if (returnCursor != null) {
                         returnCursor.close();
                     } else {
                         // Uses the last path segment with "%20" turned into spaces, so
                         // ".../my%20doc.docx" gives "my doc.docx".
                         filename = selectedFileUri.toString().substring(selectedFileUri.toString().lastIndexOf('/') + 1);
                         filename = filename.replaceAll("%20", " ");

                         if (mFileDisplayName != null) {
                             // Swaps the display name's last extension for .pdf: "scan.jpeg"
                             // becomes "scan.pdf" and "scan" becomes "scan.pdf".
                             if (mFileDisplayName.contains(".")) {
                                 mFileDisplayName = mFileDisplayName.substring(0, mFileDisplayName.lastIndexOf(".")) + ".pdf";
                             } else {
                                 mFileDisplayName = mFileDisplayName + ".pdf";
                             }
                             itemToUpload.setFilename(mFileDisplayName);
                             filename = mFileDisplayName;
                         } else {
                             if (filename.contains(".")) {
                                 filename = filename.substring(0, filename.lastIndexOf(".")) + ".pdf";
                             } else {
                                 filename = filename + ".pdf";
                             }
                             itemToUpload.setFilename(filename);
                         }
                     }
                }

                 // Goes on only when a filename was found and at least one of extension or MIME is
                 // known.
                 if (selectedFileUri != null && filename != null && (mInputExtension != null || mMimeType != null)
                         && !mInputExtension.equals("")) {

                     // Derives whichever of extension or MIME is still missing from the other one;
                     // anything other than PDF becomes "mismatch", which the check below turns
                     // away.
                     if (mInputExtension == null) {
                         if (mMimeType.equals("application/pdf") || mMimeType.equals("application/pdf")) {
                             mInputExtension = ".pdf";
                         } else {
                             mInputExtension = "mismatch";
                         }
                     }

                     if (mMimeType == null) {
                        // ".pdf".substring(1, 4) is "pdf", so the test matches "pdf" or "PDF"
                        // exactly.
                        if (mInputExtension.equals(".pdf".substring(1, ".pdf".length())) || mInputExtension.equals(".pdf".substring(1, ".pdf".length()).toUpperCase())) {
                            mMimeType = "application/pdf";
                        } else {
                            mMimeType = "mismatch";
                        }
                     }

                        // Accepts when either the extension is pdf or PDF, or the MIME is
                        // application/pdf. A file with MIME application/pdf and extension "bin"
                        // still passes. Otherwise it toasts, finishes and returns before anything
                        // is stored.
                        if (mInputExtension.equals(".pdf".substring(1, ".pdf".length())) || mInputExtension.equals(".pdf".substring(1, ".pdf".length()).toUpperCase())) {
                            ;
                        } else if (mMimeType.equals("application/pdf") || mMimeType.equals("application/pdf")) {
                            ;
                        } else {
                            Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        // Appends .pdf only when ".pdf" appears nowhere in the name, so "report"
                        // becomes "report.pdf".
                        if (!mFileDisplayName.contains(".pdf")) {
                            mFileDisplayName = mFileDisplayName + ".pdf";
                            itemToUpload.setFilename(mFileDisplayName);
                        }
                     // Put in the singleton so startFileUpload can read it later, even when it is
                     // called from the dialog or the purchase callback.
                     ConversionDataCenter.get(AcceptFileActivity.this).setSelectedFileItemForUpload(itemToUpload);

                     // Reads the flag from storage instead of mSubscribed, so a purchase recorded
                     // elsewhere is seen here.
                     if (mPersistantStorage.loadSubscribed()) {
                         startFileUpload();
                     } else {
                         showFreeConversionsDialog();
                     }
                 } else {
                     Toast.makeText(this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
                     finish();
                 }
             } else {
                 Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                 finish();
            }
        } else {
            // Execution goes on past finish(), so the failure event is still logged to Answers.
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            finish();
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            return;
        }
    }

    /**
     * Records the purchase in storage and reloads mSubscribed from it; both branches of the
     * purchase listener call this before startFileUpload.
     */
    public void fastConversionsPurchased() {
        Crashlytics.log("MainActivity fastConversionsPurchased()");
        mPersistantStorage.storeSubscribed(true);
        mSubscribed = mPersistantStorage.loadSubscribed();
    }

    /**
     * Fills mFileDisplayName from the provider's DISPLAY_NAME, or from the decoded last URI
     * segment when no cursor was returned. It also sets mMimeType and mInputExtension, which
     * acceptFileOnActivityResult recomputes.
     */
    public void getOriginalFileName(Uri selectedFileUri) {
        String filename = null;

        if (selectedFileUri != null) {

            mMimeType = getContentResolver().getType(selectedFileUri);
            mInputExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);

            if (mInputExtension == null) {
                mInputExtension = MimeTypeMap.getFileExtensionFromUrl(selectedFileUri.toString());
            }

            if (mMimeType == null && mInputExtension != null) {
                mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
            }

            Cursor returnCursor = null;

            try {
                returnCursor = getContentResolver().query(selectedFileUri, null, null, null, null, null);

                if (returnCursor != null && returnCursor.moveToFirst()) {
                    filename = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }

            } catch (Exception e) {
                // fall back to the name taken from the URI below
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                } else {
                    filename = selectedFileUri.toString().substring(selectedFileUri.toString().lastIndexOf('/') + 1);
                    filename = filename.replaceAll("%20", " ");
                }
                // Placed in finally so the fallback name is stored even when the query throws.
                mFileDisplayName = filename;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The billing helper gets the result first, so purchase results reach the purchase
        // listener; only results it does not handle go to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics must be set up through Fabric before the Crashlytics.log call below.
        Fabric.with(this, new Crashlytics());

        Crashlytics.log("AcceptFileActivity onCreate()");

        setContentView(R.layout.activity_accept_file);

        // Billing setup is asynchronous and its listener ignores failure; the dialog checks
        // mSetupDone before starting a purchase.
        mHelper = new IabHelper(getApplicationContext(), "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");

        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                }
            }
        };

        mHelper.startSetup(mOnIabSetupFinishedListener);

        mPersistantStorage = new PersistantStorage(this);

        mSubscribed = mPersistantStorage.loadSubscribed();

        // Loads the persisted lists into the singleton so that startFileUpload adds the new item
        // to the stored lists, not to empty ones.
        ConversionDataCenter.get(AcceptFileActivity.this).setFileItemsUploading(mPersistantStorage.loadFileItemsUploading());
        ConversionDataCenter.get(AcceptFileActivity.this).setFileItemsInProcess(mPersistantStorage.loadFileItemsProcessing());

        mIntent = new Intent(getIntent());

        if (!mSubscribed) {
            mCancelled = mPersistantStorage.loadFileCanceled();
            mFileInProcess = mPersistantStorage.loadFileInProcess();
        }

        // Non-subscribed users may run one conversion at a time. The clear-task flags make
        // MainActivity the only activity on the new task.
        if (!mSubscribed && mFileInProcess && !mCancelled) {
            Toast.makeText(AcceptFileActivity.this, getString(R.string.one_conversion_at_a_time), Toast.LENGTH_LONG).show();

            Intent intent = new Intent(AcceptFileActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Runtime permission applies only on API 23 and up; below that, the read is attempted
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE);
                } else {
                    // Order matters: acceptFileOnActivityResult reads mFileDisplayName, which this
                    // call sets.
                    getOriginalFileName(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                    acceptFileOnActivityResult(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                }
            } else {
                getOriginalFileName(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                acceptFileOnActivityResult(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial and the activity closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getOriginalFileName(mIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                    acceptFileOnActivityResult(mIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                } else {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The dialog has no cancel path in code; the fast option starts a purchase, and the slow
     * option uploads without one.
     */
    public void showFreeConversionsDialog() {

        View view = LayoutInflater.from(AcceptFileActivity.this).inflate(
                R.layout.free_conversion_layout2, null);

        LinearLayout fastConversionsLayout = view.findViewById(R.id.fast_conversions_layout);
        LinearLayout slowConversions = view.findViewById(R.id.slow_conversions_layout);

        final Dialog dialog = new AlertDialog.Builder(AcceptFileActivity.this).setView(view).create();

        dialog.show();

        fastConversionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Starts the purchase only after billing setup has finished. Otherwise it
                    // retries setup and shows a message; in that case the dialog closes but no
                    // upload starts and the activity stays open.
                    if (mHelper != null && mHelper.mSetupDone) {
                        mHelper.launchPurchaseFlow(AcceptFileActivity.this, SKU_FAST_CONVERSIONS, REQUEST_PURCHASE_FAST_CONVERSIONS,
                                mPurchaseBeforeUploadFinishedListener, null);
                        Answers.getInstance().logCustom(new CustomEvent("Purchase UI")
                                .putCustomAttribute("Place", "Free dialog"));
                    } else {
                        mHelper.startSetup(mOnIabSetupFinishedListener);
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });

        slowConversions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads without purchase; startFileUpload finishes the activity after this.
                startFileUpload();
                dialog.dismiss();
            }
        });
    }

    /**
     * Checks the network again because this may run later from the dialog or the purchase
     * callback. It adds the selected item to the in-memory full and uploading lists and also saves
     * it to both stored lists.
     */
    public void startFileUpload() {

        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {

            if (ConversionDataCenter.get(this).getSelectedFileItemForUpload() != null) {
                ConversionDataCenter.get(this).getFileItems().add(ConversionDataCenter.get(this).getSelectedFileItemForUpload());
                ConversionDataCenter.get(this).getFileItemsUploading().add(ConversionDataCenter.get(this).getSelectedFileItemForUpload());

                Crashlytics.log("AcceptFileActivity startFileUpload: filename:" + ConversionDataCenter.get(this).getSelectedFileItemForUpload().getFilename());

                Crashlytics.log("AcceptFileActivity startFileUpload: filepath:" + ConversionDataCenter.get(this).getSelectedFileItemForUpload().getFileUri());

                Crashlytics.log("AcceptFileActivity startFileUpload: filesize:" + ConversionDataCenter.get(this).getSelectedFileItemForUpload().getFileSize());

                mPersistantStorage.insertFileItem(ConversionDataCenter.get(AcceptFileActivity.this).getSelectedFileItemForUpload());
                mPersistantStorage.insertFileItemUploading(ConversionDataCenter.get(AcceptFileActivity.this).getSelectedFileItemForUpload());

                // Clearing the canceled flag and setting in-process is what makes onCreate's
                // one-conversion check block the next non-subscribed share.
                mPersistantStorage.storeFileCanceled(false);
                mPersistantStorage.storeFileInProcess(true);

                // UploadFileService is started only after the item is saved, so it can find the
                // item in the stored uploading list.
                startService(UploadFileService.newIntent(AcceptFileActivity.this));

                Intent intent = new Intent(AcceptFileActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(AcceptFileActivity.this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(AcceptFileActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseBeforeUploadFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                // A failure with response code 7 shows the "owned" message and continues as if
                // purchased; any other failure does nothing, leaving the activity open.
                if (result.getResponse() == 7) {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.fast_conversions_owned), Toast.LENGTH_LONG).show();
                    fastConversionsPurchased();
                    startFileUpload();
                }
            } else if (info != null && SKU_FAST_CONVERSIONS.equals(info.getSku())) {
                // a successful purchase of the fast conversions SKU enables fast conversions
                Toast.makeText(AcceptFileActivity.this, getString(R.string.fast_conversions_enabled), Toast.LENGTH_LONG).show();
                fastConversionsPurchased();
                startFileUpload();
                // The logged price and currency are fixed values here, not read from the purchase.
                Answers.getInstance().logPurchase(new PurchaseEvent().putItemPrice(BigDecimal.valueOf(4.99))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemName("Immediate conversions")
                        .putSuccess(true));
            }
        }
    };

}
