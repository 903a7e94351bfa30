/*
 * Shows a dialog for one offer and fills in its icon once it arrives. The constructor records the
 * offer and itself in shared fields, starts an IconDownloader for the icon URL, binds the text and
 * buttons, and shows the dialog. The downloader fetches each uncached URL through RequestManager,
 * one at a time. It decodes each image, falling back to a bundled placeholder, into a
 * soft-reference cache keyed by URL, then asks the window to refresh its image view. The static
 * shown flag is set on construction and cleared when a dialog is dismissed or cancelled.
 */
package com.elravo.myclinic.garsanex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.myclinic.R;
import com.elravo.myclinic.SDLActivity;
import com.garsanex.offerwall.OfferObj;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SpecialOfferWindow {
    private Dialog dialog;
    /**
     * Static, so it holds the offer of the most recently built window, and every window's buttons
     * and image refresh read that one.
     */
    private static OfferObj currObj;
    public static boolean shown = false;
    /**
     * Keyed by icon URL; soft references let the collector reclaim bitmaps under memory pressure,
     * and notifyDataSetChanged drops entries that were cleared.
     */
    final HashMap<String,SoftReference<Bitmap>> imageSoftCache = new HashMap<String,SoftReference<Bitmap>>();
    protected SpecialOfferWindow last = null;


    private IconDownloader mDownloader;

    /**
     * Each completion callback starts the next download, so at most one request is outstanding at
     * a time.
     */
    public class IconDownloader
    {
        private ArrayList<String> mIconsToDownload = new ArrayList<String>();
        /**
         * Position in the list of the next URL to consider.
         */
        private int mCurrentIconIndex;

        private volatile boolean mCancelFlag;

        public void go(ArrayList<String> urls)
        {
            mIconsToDownload = urls;

            mCancelFlag = false;
            mCurrentIconIndex = 0;

            downloadIcons();
        }

        /**
         * packageName holds the URL used as the cache key. Failed downloads (null data) and
         * undecodable bytes both cache the noicon placeholder, so that URL is not fetched again.
         */
        protected void onGotIcon(byte[] data, String packageName)
        {
            if(packageName != null)
            {
                Bitmap bitmap;
                if (data != null)
                {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null)
                    {
                        bitmap = BitmapFactory.decodeResource(SDLActivity.mSingleton.getResources(), R.drawable.noicon);
                    }
                }
                else
                    bitmap = BitmapFactory.decodeResource(SDLActivity.mSingleton.getResources(), R.drawable.noicon);

                if (bitmap != null)
                {
                    imageSoftCache.put(packageName, new SoftReference<Bitmap>(bitmap));
                    if(last != null)
                        last.notifyDataSetChanged();
                }
            }
        }

        /**
         * Stops the chain: the in-flight read aborts at its next cancel check, and both callbacks
         * skip their work.
         */
        public void cancel()
        {
            mCancelFlag = true;
        }

        /**
         * Skips URLs already cached. For [a,b] with a cached, the loop stops at index 1 on b, the
         * index moves to 2 and b is requested; the callback's next call finds 2 == size and
         * returns.
         */
        public void downloadIcons()
        {
            if(mCancelFlag)
                return;

            String packageName = null;
            while(mCurrentIconIndex < mIconsToDownload.size()) {
                packageName = mIconsToDownload.get(mCurrentIconIndex);
                // break if not found, so we download the corresponding icon
                if(imageSoftCache.get(packageName) == null)
                    break;
                mCurrentIconIndex ++;
            }

            if(mCurrentIconIndex < mIconsToDownload.size()) {
                final String fPackageName = packageName;

                // Advanced before sending, so the callback's downloadIcons resumes after this URL
                // whether it succeeded or failed.
                mCurrentIconIndex++;
                // Goes through sendGetRequest, so the icon URL gets the signed device and system
                // query appended; with the AsyncTask option the callbacks run on the UI thread.
                RequestManager.instance().sendGetRequest(mIconsToDownload.get(mCurrentIconIndex-1), "", 15000, RequestManager.THREAD_OPTION_ASYNC_TASK, new RequestManager.RequestListener() {
                    @Override
                    public void onSuccess(int rand, byte[] data) {
                        if(!mCancelFlag) {
                            onGotIcon(data, fPackageName);
                            downloadIcons();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if(!mCancelFlag) {
                            onGotIcon(null, fPackageName);
                            downloadIcons();
                        }
                    }

                    @Override
                    public void onDataReceived(ByteArrayOutputStream bos) { }

                    @Override
                    public boolean getCancelFlag() { return mCancelFlag; }
                });
            }
        }
    }

    public void onSuccess()
    {

    }

    public void onFailure()
    {

    }


    /**
     * Shows the cached icon if its bitmap is still alive. Otherwise it hides the view, which keeps
     * its layout space, and drops a cleared entry so a later download pass fetches it again.
     */
    public void notifyDataSetChanged()
    {
        ImageView imageView;
        imageView = (ImageView)dialog.findViewById(R.id.imageGame);
        SoftReference<Bitmap> imageSoftRef = imageSoftCache.get(currObj.iconURL);
        if (imageSoftRef != null)
        {
            Bitmap image = imageSoftRef.get();
            if(image != null)
            {
                imageView.setImageBitmap(image);
                imageView.setVisibility(View.VISIBLE);
            }
            else
            {
                imageSoftCache.remove(currObj.iconURL);
                imageView.setVisibility(View.INVISIBLE);
            }
        }
        else
            imageView.setVisibility(View.INVISIBLE);
    }

    public SpecialOfferWindow(OfferObj obj)
    {
        last = this;
        currObj = obj;
        shown = true;


        dialog = new Dialog(SDLActivity.mSingleton,R.style.MoreGamesTheme);
        dialog.setContentView(R.layout.special_offer_view);

        if (mDownloader != null) {
            mDownloader.cancel();
        }
        mDownloader = new IconDownloader();

        ArrayList<String> icons = new ArrayList<String>();
        icons.add(currObj.iconURL);
        // The download is asynchronous, so its callback and the image refresh happen after show()
        // below.
        mDownloader.go(icons);
        TextView textTitle = (TextView) dialog.findViewById(R.id.offerTitle);
        textTitle.setText(currObj.windowTitle);

        TextView textTerms = (TextView) dialog.findViewById(R.id.textAppTerms);
        textTerms.setText(currObj.terms);
        TextView textName = (TextView) dialog.findViewById(R.id.textAppName);
        textName.setText(currObj.name);
        TextView textAppCost = (TextView) dialog.findViewById(R.id.textAppCost);
        textAppCost.setText("Cost: " + currObj.cost);
        TextView textAppAward = (TextView) dialog.findViewById(R.id.textAppAward);
        textAppAward.setText("Reward: " + currObj.amount + " Gold");
        Button closeBut = (Button)dialog.findViewById(R.id.but_close);
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.cancel();
            }
        });

        Button downloadButton = (Button)dialog.findViewById(R.id.button_download);
        downloadButton.setText(currObj.buttonText);
        // Opens the offer's appURL with ACTION_VIEW, then cancels the dialog, which runs the
        // cancel listener.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(currObj.appURL));
                SDLActivity.mSingleton.startActivity(intent);
                dialog.cancel();
            }
        });


        // Both listeners reset shown; cancel() on a Dialog also dismisses it, so either route
        // clears the flag.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                shown = false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                shown = false;
            }
        });
        dialog.show();
    }
}
