/*
 * Fetches a remote list of games over POST and marks each entry as not installed, installed or
 * needing an update. It does this by comparing the entry's latest build with the versionCode of
 * the matching user-installed package, then shows the entries through a list adapter with install,
 * play or update buttons. updateMoreGames scans installed packages first and then sends the
 * request. The async response goes through handleMoreGames, which rebuilds the entry list,
 * refreshes the adapter and starts an icon downloader; the weakly held delegate then hears success
 * or failure. Icons load one at a time into a soft-reference cache keyed by package name, and each
 * arrival refreshes the adapter.
 */
package com.elravo.myclinic.garsanex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elravo.myclinic.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreGamesController {
	
	/**
	 * Name of the shared preferences file read by updateMoreGames.
	 */
	public static final String PREFERENCES = "OfferWallPrefrences";

	/**
	 * Key in that file whose string value, when present, is appended to the request as offerUdid.
	 */
	public static final String EMU_DEVICE_ID = "emuDevID";
	private static final String MG_URL = "https://offer.example/ourgames.php";
	
	
	
	
	/**
	 * Held weakly so the controller does not keep the delegate alive; every callback site checks
	 * both the reference and its referent for null.
	 */
	WeakReference<MoreGamesDelegate> mDelegate;
	/**
	 * Receives onSuccess or onFailure once per response in updateMoreGames, and OnGameCalled after
	 * a list button starts an activity or fails to.
	 */
	public static interface MoreGamesDelegate {
		public void onSuccess();
		public void onFailure();
		public void OnGameCalled();
	}
	
	
	private final Activity mActivity;
	private ListViewAdapter mAdapter;
	
	/**
	 * Entries from the last response, in server order; adapter positions and the downloader's icon
	 * index both index into it.
	 */
	private ArrayList<AppInfo> mPackageList = new ArrayList<AppInfo>();
	/**
	 * Installed non-system packages by package name; their entries hold the installed versionCode
	 * as the build.
	 */
	private HashMap<String, AppInfo> mInstalledPackages = new HashMap<String, AppInfo>();
	
	public MoreGamesController(Activity activity) {
		mActivity = activity;
		mAdapter = new ListViewAdapter(mActivity);
	}
	
	/**
	 * Passing null clears the delegate so no callbacks fire.
	 */
	public void setDelegate(MoreGamesDelegate delegate) {
		if (delegate != null) {
			mDelegate = new WeakReference<MoreGamesDelegate>(delegate);
		}
		else {
			mDelegate = null;
		}
	}
	
	
	/**
	 * App status is one of the three constants below; build is the server's latest build for list
	 * entries and the installed versionCode for installed-map entries.
	 */
	private class AppInfo {
		public static final int APPSTATUS_NOT_INSTALLED = 0;
		public static final int APPSTATUS_INSTALLED = 1;
		public static final int APPSTATUS_NEEDS_UPDATE = 2;
		
		String mName;
		String mPackageName;
		String mDesc;
		int mAppStatus;
		int mBuild;
		Intent mLaunchIntent;
		String mAppUrl;
		String mIconUrl;
		
		public AppInfo(String packageName, String name, String desc, Intent launchIntent, int appStatus, int build) {
			mPackageName = packageName;
			mName = name;
			mDesc = desc;
			mLaunchIntent = launchIntent;
			mAppStatus = appStatus;
			mBuild = build;
		}
		
		public String getName() {
			return mName;
		}
		public String getPackageName() {
			return mPackageName;
		}
		public String getDesc() {
			return mDesc;
		}
		
		public int getAppStatus() {
			return mAppStatus;
		}
		
		public void setAppStatus(int status) {
			mAppStatus = status;
		}
		
		public int getBuild() {
			return mBuild;
		}
		
		public Intent getLaunchIntent() {
			return mLaunchIntent;
		}
		
		public void setLaunchIntent(Intent intent) {
			mLaunchIntent = intent;
		}
		
		/**
		 * Uses the server-provided appUrl if set, otherwise a market details URI built from the
		 * package name.
		 */
		public Intent getMarketIntent() {
			String s = mAppUrl == null ? "market://details?id="+mPackageName : mAppUrl;
			return new Intent(Intent.ACTION_VIEW, Uri.parse(s));
		}
		
		public String getAppUrl() {
			return mAppUrl;
		}
		public void setAppUrl(String appUrl) {
			mAppUrl = appUrl;
		}
		public String getIconUrl() {
			return mIconUrl;
		}
		public void setIconUrl(String iconUrl) {
			mIconUrl = iconUrl;
		}
	}
	
	/**
	 * Records the package's current versionCode and launch intent; if the package manager no
	 * longer knows it, drops any stale entry so packageStatus reports it as not installed.
	 */
	protected void addInstalledPackageInfo(String packageName) {
		PackageManager pm = mActivity.getPackageManager();
		
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName,0);
			
			AppInfo info = new AppInfo(packageName, "", "", pm.getLaunchIntentForPackage(packageName), AppInfo.APPSTATUS_INSTALLED, pInfo.versionCode);
			mInstalledPackages.put(packageName, info);
					
		} catch (PackageManager.NameNotFoundException e) {
			mInstalledPackages.remove(packageName);
		} 
	}
	
	/**
	 * Skips system apps and updated system apps, so only user-installed packages can match list
	 * entries. The map is only added to here, so a package removed since an earlier scan stays
	 * until addInstalledPackageInfo is called for it.
	 */
	protected void listInstalledPackages() {
		PackageManager pm = mActivity.getPackageManager();

		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo packageInfo : packages) {
			
			String packageName = packageInfo.packageName;
			
		    if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
		        addInstalledPackageInfo(packageName);
		    }
		}
	}
	
	protected int packageStatus(String packageName, int build) {
		AppInfo info = mInstalledPackages.get(packageName);
		if (info != null) {
			// A newer server build means an update: installed 5 with latest 7 gives NEEDS_UPDATE,
			// while latest 5 or 4 gives INSTALLED.
			return build > info.getBuild() ? AppInfo.APPSTATUS_NEEDS_UPDATE :  AppInfo.APPSTATUS_INSTALLED;
		}
		
		return AppInfo.APPSTATUS_NOT_INSTALLED;
	}
	
	/**
	 * Returns null for packages not in the installed map; the stored launch intent may itself be
	 * null when the package has no launcher activity.
	 */
	protected Intent packageIntent(String packageName) {
		AppInfo info = mInstalledPackages.get(packageName);
		if (info != null) {
			return info.getLaunchIntent();
		}
		
		return null;
	}
	
	/**
	 * Replaces the entry list from parsed items, each needing string package, name and iconUrl and
	 * a numeric latestBuild. An item with a wrongly typed value is skipped through the
	 * ClassCastException. Returns true only if at least one entry was kept.
	 */
	public boolean handleMoreGames(ArrayList<HashMap<String, Object>> data) {
		ArrayList<String> icons = new ArrayList<String>();
		Log.v("CLA_TEST", "handleMoreGames");
		mPackageList.clear();
		for(HashMap<String, Object>gameInfo : data) {
			try {
				String packageName = (String)gameInfo.get("package");
				String name = (String)gameInfo.get("name");
				String desc = null;
				if (gameInfo.containsKey("desc")) {
					desc = (String)gameInfo.get("desc");
				}
				String appUrl = null;
				if (gameInfo.containsKey("appUrl")) {
					appUrl = (String)gameInfo.get("appUrl");
				}
				int latestBuild = ((Number)gameInfo.get("latestBuild")).intValue();
				String iconUrl = (String)gameInfo.get("iconUrl");
				
				int status = packageStatus(packageName, latestBuild);
				Intent intent = null;
				// Only installed or outdated entries get a launch intent, and the button uses it
				// only for INSTALLED.
				if (status != AppInfo.APPSTATUS_NOT_INSTALLED) {
					intent = packageIntent(packageName);
				}
				
				AppInfo info = new AppInfo(packageName, name, desc, intent, status, latestBuild);
				info.setIconUrl(iconUrl);
				info.setAppUrl(appUrl);
				
				mPackageList.add(info);
				// icons grows in step with mPackageList, so index i in one matches entry i in the
				// other; the downloader relies on this.
				icons.add(iconUrl);
			}	
			catch (ClassCastException e) {
				Log.v("CLA_TEST", "Exception");
			}
		}
		
		mAdapter.notifyDataSetChanged();
		
		// Stops the previous downloader's chain so its pending callbacks neither touch the cache
		// nor start further downloads.
		if (mDownloader != null) {
			mDownloader.cancel();
		}
		
		mDownloader = new IconDownloader();
		mDownloader.go(icons);
		
		
		
		
		return mPackageList.size() > 0;
	}
	
	/**
	 * Forwards the result to the delegate if one is set and still reachable.
	 */
	protected void onGotMoreGames(boolean success) {
		MoreGamesDelegate delegate;
		if (mDelegate != null) {
			delegate = mDelegate.get();
				if (delegate != null) {
				if (success) {
					delegate.onSuccess();
				}
				else {
					delegate.onFailure();
				}
			}
		}
	}
	
	/**
	 * Returns this app's versionCode, or -1 if it cannot be read.
	 */
	protected int getCurrentBuild() {
		int versionNumber = -1;
		try {
			PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			versionNumber = pinfo.versionCode;
		} catch (Exception e) {
		}
		
		return versionNumber;
	}
	
	/**
	 * Refreshes the installed map before sending so the statuses computed in handleMoreGames
	 * reflect the current device.
	 */
	public void updateMoreGames() {
		listInstalledPackages();
		
		// Form-encoded body: a package com.x at versionCode 12 gives
		// mg&platform=android&proj=com.x&vercode=12.
		String request = "mg&platform=android&proj="+mActivity.getPackageName()+"&vercode="+String.valueOf(getCurrentBuild());
		
		SharedPreferences settings = mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		// A non-string value under the key throws ClassCastException, which leaves offerUdid null
		// and the parameter out.
		if(settings.contains(EMU_DEVICE_ID)){
			String offerUdid = null;
			try
			{
				offerUdid = settings.getString(EMU_DEVICE_ID, "");
			}
			catch( ClassCastException exc)
			{
				
			}
			if(offerUdid != null){
				request += "&offerUdid=" + offerUdid;
			}
		}
		
		RequestManager.instance().sendPostRequest(MG_URL, request, 10000, RequestManager.THREAD_OPTION_ASYNC_TASK, new RequestManager.RequestListener() {
			
			@Override
			public void onSuccess(int rand, byte[] data) {
				String str = new String(data);
				HashMap<String, Object> response = RequestManager.instance().parseJSONResponse(rand, str);
				// A missing parse result or a response with an error key is reported as failure.
				if (response == null || response.containsKey("error")) {
					Log.v("MoreGamesController", "bad response for moregames");
					onGotMoreGames(false);
					return;
				}
				
				try {
				    // A data value that is not a list throws ClassCastException, which is reported
				    // as failure below.
				    @SuppressWarnings("unchecked")
				   ArrayList<HashMap<String, Object>> dataArray = (ArrayList<HashMap<String, Object>>)response.get("data");
				    Log.e("data", dataArray+"");
				    if (dataArray != null) {
				    	onGotMoreGames(handleMoreGames(dataArray));
				    }
				    else {
				    	onGotMoreGames(false);
				    }
				    
				} catch (ClassCastException e) {
					onGotMoreGames(false);
				}
			}
			

			
			@Override
			public void onFailure() {
				Log.v("MoreGamesController", "failed to get moregames");
				onGotMoreGames(false);
			}

			@Override
			public boolean getCancelFlag() {
				// This request is never cancelled.
				return false;
			}

			@Override
			public void onDataReceived(ByteArrayOutputStream bos) {
			}
			
		});
	}
	
    /**
     * getCount reads mPackageList directly, so notifyDataSetChanged must follow any change to that
     * list.
     */
    public class ListViewAdapter extends BaseAdapter {
        private Context mContext;

        public ListViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mPackageList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
        
        /**
         * Empties the shared icon cache, so later downloader passes refetch every icon.
         */
        public void clearImageCache() {
        	imageSoftCache.clear();
        }

        /**
         * Reuses convertView when given, otherwise inflates a new cell.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	if(convertView == null) {
        		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.moregames_cell, parent, false);
        	}
            
            
            
            TextView nameView =  (TextView)convertView.findViewById(R.id.package_caption);
            TextView descView =  (TextView)convertView.findViewById(R.id.package_desc);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

            
            AppInfo info = mPackageList.get(position);
            
            nameView.setText(info.getName());
            String desc = info.getDesc();
            // Hides the description for null or empty text. Setting VISIBLE again matters because
            // a recycled cell may have been hidden.
            if (desc == null || desc.length() == 0) {
            	descView.setVisibility(View.GONE);
            }
            else {
            	descView.setVisibility(View.VISIBLE);
            	descView.setText(desc);
            }
            
            Button button = (Button)convertView.findViewById(R.id.button_action);
            
            // Stays 0 for an unknown status, which clears the button background.
            int buttonDrawableId = 0;
            switch (info.getAppStatus()) {
			case AppInfo.APPSTATUS_NOT_INSTALLED:
				buttonDrawableId = R.drawable.install;
				break;
			case AppInfo.APPSTATUS_INSTALLED:
				buttonDrawableId = R.drawable.play;
				break;
			case AppInfo.APPSTATUS_NEEDS_UPDATE:
				buttonDrawableId = R.drawable.update;
				break;
			default:
				break;
			}
            
            button.setBackgroundResource(buttonDrawableId);
            
            
            // The listener reads the entry at click time, so it sees status changes made by
            // onPackageChanged.
            final int fPosition = position;
            button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppInfo info = mPackageList.get(fPosition);
					try {
						// Only INSTALLED launches the app; NOT_INSTALLED and NEEDS_UPDATE open the
						// store page. If no activity handles the intent, the package is
						// re-examined, which refreshes its status and button.
						mActivity.startActivity(info.getAppStatus() == AppInfo.APPSTATUS_INSTALLED ? info.getLaunchIntent() : info.getMarketIntent());
						
					}
					catch (ActivityNotFoundException e) {
						onPackageChanged(info.getPackageName());
					}
					
					// The delegate is told whether or not the launch succeeded.
					MoreGamesDelegate delegate;
					try {
						if (mDelegate != null) {
							delegate = mDelegate.get();
								if (delegate != null) {
									delegate.OnGameCalled();
							}
						}
					}
					catch (Exception e) {
						Log.d("MCdev3", "Failed to close more games dialog");
					}
					
				}
			});
            
            // The soft reference may have been cleared under memory pressure. In that case the
            // stale key is removed and the icon hidden, and since downloadIcons skips only cached
            // keys, a later pass can fetch the icon again.
            SoftReference<Bitmap> imageSoftRef = imageSoftCache.get(info.getPackageName());
            
            if (imageSoftRef != null) {
	            Bitmap image = imageSoftRef.get();
	            
	            if (image != null) {
	                imageView.setImageBitmap(image);
	                imageView.setVisibility(View.VISIBLE);
	            }
	            else {
					imageSoftCache.remove(info.getPackageName());
	    			imageView.setVisibility(View.INVISIBLE);
	            }
            }
            else {
            	// INVISIBLE keeps the icon's space, so the cell layout does not shift when the
            	// icon arrives.
            	imageView.setVisibility(View.INVISIBLE);
            }
            
            return convertView;
        }
    }
    
    public ListAdapter getAdapter() {
    	return mAdapter;
    }
    
    /**
     * Icon bitmaps by package name, held softly so the system can reclaim them; shared by the
     * adapter and the downloader.
     */
    final HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();
    
    private IconDownloader mDownloader;
    
    /**
     * Downloads icons sequentially: each request's callback stores the result and starts the next
     * request, so at most one request per downloader is in flight.
     */
    public class IconDownloader {
    	private ArrayList<String> mIconsToDownload = new ArrayList<String>();
    	/**
    	 * Volatile because it is read through getCancelFlag by the request manager as well as in
    	 * the callbacks.
    	 */
    	private volatile boolean mCancelFlag;
    	/**
    	 * Index into both the icon URL list and mPackageList, which handleMoreGames keeps
    	 * parallel.
    	 */
    	private int mCurrentIconIndex;
    	

    	
    	public IconDownloader() {
    		
    	}
    	
    	public void go(ArrayList<String> list) {
    		mIconsToDownload = list;
    		mCancelFlag = false;
    		mCurrentIconIndex = 0;
    		downloadIcons();
    	}
    	
    	/**
    	 * Missing or undecodable data falls back to the bundled no-icon image, so a failed entry
    	 * is still cached and not retried in this pass.
    	 */
    	protected void onGotIcon(byte[] data, String packageName) {
    		if (packageName == null) {
    			return;
    		}
    		
    		Bitmap bitmap;
    		if (data != null) {
    			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    			if (bitmap == null) {
    			   bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
    			}
    		}
    		else {
    			bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
    		}
    		
    		if (bitmap != null) {
	   	    	imageSoftCache.put(packageName, new SoftReference<Bitmap>(bitmap));
    	    	mAdapter.notifyDataSetChanged();
    		}
    		
    	}
    	
    	public void cancel() {
    		mCancelFlag = true;
    	}
    	
    	/**
    	 * Moves past entries already cached, then requests the next missing icon. With three
    	 * entries and entry 0 cached, the index moves to 1, icon 1 is requested, and the index
    	 * becomes 2 for the next call.
    	 */
    	public void downloadIcons() {
    		if (mCancelFlag) {
    			return;
    		}
    	   
    		String packageName = null;
    		String iconUrl = null;
    		// skip packages whose icon is already cached
    		while (mCurrentIconIndex < mIconsToDownload.size()) {
    			packageName = mPackageList.get(mCurrentIconIndex).getPackageName();
    			if (imageSoftCache.get(packageName) == null) {
    				break;
    			}
    			mCurrentIconIndex++;
    		}
    		
    		// The chain ends once the index reaches the list size.
    		if (mCurrentIconIndex < mIconsToDownload.size()) {
       		   iconUrl = mIconsToDownload.get(mCurrentIconIndex);
    		   mCurrentIconIndex++;
    		   final String fPackageName = packageName;
    		   
    		   RequestManager.instance().sendGetRequest(iconUrl, "", 15000, RequestManager.THREAD_OPTION_ASYNC_TASK, new RequestManager.RequestListener() {
    			   
    			   @Override
    			   public void onSuccess(int rand, byte[] data) {
    				   if (!mCancelFlag) {
    				   	onGotIcon(data, fPackageName);
    				   	downloadIcons();
    				   }
    			   }
    			   
    			   @Override
    			   public boolean getCancelFlag() {
    				   return mCancelFlag;
    			   }
    			   
    			   @Override
    			   public void onFailure() {
    				   if (!mCancelFlag) {
    					   onGotIcon(null, fPackageName);
    					   downloadIcons();
    				   }
    			   }

				@Override
				public void onDataReceived(ByteArrayOutputStream bos) {
				}
    		   });
    		 }
    		
    	}
    };
    
    /**
     * Re-reads one package's installed state and updates the first list entry with that name,
     * comparing the entry's latest build with the fresh versionCode.
     */
    public void onPackageChanged(String packageName) {
    	addInstalledPackageInfo(packageName);
    	for(AppInfo info : mPackageList) {
    		if (!info.getPackageName().equals(packageName)) {
    			continue;
    		}
    		int status = packageStatus(packageName, info.getBuild());
			info.setAppStatus(status);
			
			Intent intent = null;
			if (status != AppInfo.APPSTATUS_NOT_INSTALLED) {
				intent = packageIntent(packageName);
			}	
			
			info.setLaunchIntent(intent);
    	
			mAdapter.notifyDataSetChanged();
			break;
    	}
    }
}
