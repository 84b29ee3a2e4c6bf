/*
 * Builds a ListView with two sections: downloads still running, taken from the live Downloader
 * instances, and finished downloads read from DownloadDatabase. load() reads the database on a
 * worker thread, then posts through sHandler to collect the running downloads and rebuild the
 * static LIST_ITEMS list. ListAdapter renders that list as String section headers, each followed
 * by its items. A broadcast receiver, registered in the constructor and in onResume and
 * unregistered in onPause, redraws on progress updates and reloads on every other download action.
 * Tapping an item opens a dialog to open, remove, delete, re-download or cancel it.
 */
package com.valdaza.apps.util.download.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.DownloadDatabase;
import com.valdaza.apps.util.download.DownloadDatabase.DownloadDatabaseInfo;
import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;
import com.valdaza.apps.util.file.FileIcon;
import com.valdaza.apps.util.file.FileType;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DownloadListView extends AndroidView {

	/**
	 * These labels double as row markers: any String in LIST_ITEMS is drawn as a section header,
	 * and tapping it does nothing.
	 */
	private static final String CURRENT_DOWNLOADS = "DOWNLOADING";
	private static final String FINISHED_DOWNLOADS = "COMPLETED";

	/**
	 * Static, so it is shared by every instance of this view and survives it until onDestroy
	 * clears it. It holds headers, DownloadInfo and DownloadDatabaseInfo objects in display order.
	 */
	private static final List<Object> LIST_ITEMS = new ArrayList<Object>();


	private ListView mListView;

	private List<DownloadInfo> mCurrentDownloads;
	private DownloadDatabase mDatabase;
	/**
	 * Guarded by its own monitor, because the loader thread refills it while reloadList copies
	 * from it.
	 */
	private List<DownloadDatabase.DownloadDatabaseInfo> mFinishedDownloads;

	private ListAdapter mAdapter;

	public DownloadListView(Context context, ViewGroup rootView) {
		super(context, rootView);

		mFinishedDownloads = new ArrayList<DownloadDatabase.DownloadDatabaseInfo>();
		mCurrentDownloads = new ArrayList<DownloadInfo>();

		mListView = new ListView(context);


		mDatabase = new DownloadDatabase(context);

		mAdapter = new ListAdapter();

		getRootView().addView(mListView);

		registerReceiver();

		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index LIST_ITEMS directly. Header Strings match neither branch below,
				// so tapping a header does nothing.
				Object obj = mAdapter.getItem(position);
				if (obj instanceof DownloadDatabaseInfo) {
					final DownloadDatabaseInfo downloadInfo = (DownloadDatabaseInfo) obj;
					final File downloadedFile = new File(downloadInfo.dlPath);
					// A finished record whose file still exists offers Open, Remove and Delete. If
					// the file is gone, only Remove and Re-Download are offered.
					if (downloadedFile.exists()) {
						String[] options = new String[]{"Open", "Remove", "Delete"};
						new EasyDialog.Builder(mContext).setTitle(downloadInfo.name)
								.setItems(options, new DialogInterface.OnClickListener() {

									@Override public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// which is the index into options: 0 is Open, 1 is Remove
										// and 2 is Delete.
										switch (which) {
											case 0: {
												String extension = FileUtil.getExtension(downloadInfo.dlPath);
												MimeTypeMap mime = MimeTypeMap.getSingleton();
												String type = mime.getMimeTypeFromExtension(extension);
												// An unknown extension yields no MIME type, so the
												// wildcard type lets any installed viewer be
												// offered.
												if (TextUtils.isEmpty(type)) type = "*/*";
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setDataAndType(Uri.fromFile(downloadedFile), type);
												try {
													startActivity(intent);
												} catch (ActivityNotFoundException e) {
													Toast.makeText(mContext, R.string.tst_activity_not_found, Toast.LENGTH_LONG).show();
												}
												break;
											}
											case 1: {
												// Remove drops the row and its database record but
												// leaves the file on disk.
												LIST_ITEMS.remove(downloadInfo);
												mAdapter.notifyDataSetChanged();
												// The database is opened just for this delete and
												// closed right after.
												mDatabase.open(false);
												mDatabase.delete(downloadInfo.rowId);
												mDatabase.close();
												break;
											}

											case 2: {
												// Only the file is deleted and the record stays. On
												// the next load the row therefore takes the
												// file-missing branch and offers Remove and
												// Re-Download.
												downloadedFile.delete();
												break;
											}
										}
									}
								}).show();
					} else {
						String[] options = new String[]{"Remove", "Re-Download"};
						new EasyDialog.Builder(mContext).setTitle(downloadInfo.name)
								.setItems(options, new DialogInterface.OnClickListener() {

									@Override public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										switch (which) {
											case 0: {
												LIST_ITEMS.remove(downloadInfo);
												mAdapter.notifyDataSetChanged();
												mDatabase.open(false);
												mDatabase.delete(downloadInfo.rowId);
												mDatabase.close();
												break;
											}
											case 1: {
												// Re-fetches the stored URL into the stored path
												// through the download service.
												new Downloader(downloadInfo.url, downloadInfo.dlPath).sendToService(
														mContext).download();
												break;
											}
										}
									}
								}).show();
					}

				} else if (obj instanceof DownloadInfo) {
					final DownloadInfo downloadInfo = (DownloadInfo) obj;
					new EasyDialog.Builder(mContext).setTitle(downloadInfo.getName())
							.setMessage(getString(R.string.ask_cancel_download, downloadInfo.getName()))
							.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Running downloads are matched by URL, not by identity, so every
							// downloader fetching the same URL is stopped.
							List<Downloader> downloaders = Downloader.getDownloaders();
							for (Downloader downloader : downloaders) {
								if (downloader.getCurrentDownloadInfo().url.equals(downloadInfo.url)) {
									downloader.stopDownload();
								}
							}
						}
					}).show();
				}
			}
		});
	}

	public void onDestroy() {
		// LIST_ITEMS is static, so clearing it here keeps these rows from showing up in a later
		// instance.
		LIST_ITEMS.clear();
	}

	public void onPause() {
		// Must follow a matching registration, because Android throws IllegalArgumentException
		// when unregistering a receiver that isn't registered.
		mContext.unregisterReceiver(mReceiver);
	}

	public void onResume() {
		registerReceiver();
		// Reloading after re-registering picks up any download changes broadcast while the
		// receiver was off.
		load();
	}

	public void load() {
		new Thread() {
			public void run() {
				// Gives this worker thread a Looper, so code on it that creates a Handler doesn't
				// throw. loop() is never called.
				Looper.prepare();
				try {
					// If the read throws, the previous finished list is kept unchanged and the UI
					// step below still runs.
					List<DownloadDatabase.DownloadDatabaseInfo> completedDownloads = DownloadDatabase
							.getDownloads(mDatabase, DownloadDatabase.STATUS_FINISHED);
					// Held while it is refilled, so reloadList never copies it half filled.
					synchronized (mFinishedDownloads) {
						mFinishedDownloads.clear();
						mFinishedDownloads.addAll(completedDownloads);

						// The list is sorted before the lock is released, so reloadList only ever
						// sees it in its final order.
						Collections.sort(mFinishedDownloads,
								new DownloadDatabase.DateComparator(false));
					}

				} catch (Exception e) {}
				// The running-download snapshot and the rebuild of LIST_ITEMS run on sHandler's
				// thread rather than on this worker.
				sHandler.post(new Runnable() {
					@Override public void run() {
						List<Downloader> downloaders = Downloader.getDownloaders();
						mCurrentDownloads.clear();
						for (Downloader downloader : downloaders) {
							mCurrentDownloads.add(downloader.getCurrentDownloadInfo());
						}
						reloadList();
					}
				});
			}
		}.start();
	}

	private void reloadList() {
		// The list is rebuilt from scratch each time. For example, 2 running and 3 finished
		// downloads give [DOWNLOADING, r1, r2, COMPLETED, f1, f2, f3], which is 7 rows. A section
		// with no items gets no header.
		LIST_ITEMS.clear();
		if (!mCurrentDownloads.isEmpty()) {
			LIST_ITEMS.add(CURRENT_DOWNLOADS);
			LIST_ITEMS.addAll(mCurrentDownloads);
		}

		synchronized (mFinishedDownloads) {
			if (!mFinishedDownloads.isEmpty()) {
				LIST_ITEMS.add(FINISHED_DOWNLOADS);
				LIST_ITEMS.addAll(mFinishedDownloads);
			}
		}

		// When both sections are empty, a dialog says so, and closing it finishes the host if the
		// context is an Activity.
		if (LIST_ITEMS.isEmpty()) {
			new EasyDialog.Builder(getContext()).setTitle("Download List")
					.setIcon(R.drawable.ic_action_download)
					.setMessage("There are no current or saved downloads.")
					.setPositiveButton(R.string.db_close, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (mContext instanceof Activity) ((Activity) mContext).finish();
						}
					}).show();
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Covers the five Downloader actions the receiver reacts to.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Downloader.Actions.DOWNLOAD_STARTED);
		filter.addAction(Downloader.Actions.DOWNLOAD_CANCELLED);
		filter.addAction(Downloader.Actions.DOWNLOAD_ERROR);
		filter.addAction(Downloader.Actions.DOWNLOAD_FINISHED);
		filter.addAction(Downloader.Actions.DOWNLOAD_UPDATED);

		mContext.registerReceiver(mReceiver, filter);
	}

	private class ListAdapter extends BaseAdapter {

		/**
		 * Caches an item row's child views in the row's tag, so findViewById runs only when a row
		 * is inflated.
		 */
		class ViewHolder {
			ImageView imageView;
			ImageView websiteImage;
			TextView textFilename;
			TextView textDate;
			TextView textSite;
			TextView textInfo;
		}

		class SectionHolder {
			TextView headerText;
		}

		/**
		 * These row types are also stamped on the row view as its id. getView compares that id on
		 * reuse, so a recycled header is never filled as an item, or the other way round.
		 */
		private static final int HEADER_VIEW = 1;
		private static final int ITEM_VIEW = 2;


		protected Typeface mTitleFont;
		protected Typeface mRegFont;
		protected LayoutInflater mInflater = LayoutInflater.from(mContext);

		public ListAdapter() {
			AssetManager mgr = mContext.getAssets();
			mTitleFont = Font.getRobotoRegular(mgr);
			mRegFont = Font.getRobotoLight(mgr);
		}

		@Override
		public int getCount() {
			return LIST_ITEMS.size();
		}

		@Override
		public Object getItem(int position) {
			return LIST_ITEMS.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = getItem(position);

			// Anything that isn't one of the two download types is treated as a header row.
			final int viewType = obj instanceof DownloadDatabaseInfo ||
					obj instanceof DownloadInfo ? ITEM_VIEW : HEADER_VIEW;

			Object viewHolder;

			// A recycled view is reused only when its id matches this row's type; otherwise a
			// fresh view of the right layout is inflated.
			if (convertView == null || convertView.getId() != viewType) {
				switch (viewType) {
					case ITEM_VIEW: {
						convertView = mInflater.inflate(R.layout.rummy__list_item_download, null);
						ViewHolder vh = new ViewHolder();
						vh.imageView = (ImageView) convertView.findViewById(R.id.icon);
						vh.websiteImage = (ImageView) convertView.findViewById(R.id.website_icon);
						vh.textFilename = (TextView) convertView.findViewById(R.id.filename);
						vh.textDate = (TextView) convertView.findViewById(R.id.date);
						vh.textSite = (TextView) convertView.findViewById(R.id.site);
						vh.textInfo = (TextView) convertView.findViewById(R.id.info);
						viewHolder = vh;
						break;
					}
					case HEADER_VIEW: {
						convertView = mInflater.inflate(R.layout.rummy__pinned_section_header_holo,
								null);
						SectionHolder sh = new SectionHolder();
						sh.headerText = (TextView) convertView.findViewById(R.id.section_header_text);
						viewHolder = sh;
						break;
					}

					default:
						return null;
				}

				convertView.setId(viewType);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = convertView.getTag();
			}

			if (viewHolder instanceof ViewHolder) {
				ViewHolder h = (ViewHolder) viewHolder;

				if (obj instanceof DownloadDatabaseInfo) {

					DownloadDatabaseInfo download = (DownloadDatabaseInfo) obj;

					// By default the thumbnail is the remote icon for the file's type. Images use
					// the file itself instead, and APKs use their own app icon, falling back to
					// the remote icon if the archive can't be read.
					String imageUrl = FileIcon.RemoteIcon.getUrl(new File(download.dlPath));

					FileType fileType = FileType.getType(download.dlPath);
					if (fileType == FileType.Image) imageUrl = "file://" + download.dlPath;

					if (fileType == FileType.AndroidApp) {
						try {
							PackageManager pm = mContext.getPackageManager();
							PackageInfo pi = pm.getPackageArchiveInfo(download.dlPath, 0);
							// Pointing both source paths at the archive lets loadIcon read
							// resources from the uninstalled APK.
							pi.applicationInfo.sourceDir = download.dlPath;
							pi.applicationInfo.publicSourceDir = download.dlPath;
							Drawable icon = pi.applicationInfo.loadIcon(pm);
							h.imageView.setImageDrawable(icon);
						} catch (Exception e) {
							Picasso.with(mContext).load(imageUrl).resizeDimen(R.dimen.rummy__download_image, R.dimen.rummy__download_image)
									.centerCrop().into(h.imageView);
						}

					} else {
						Picasso.with(mContext).load(imageUrl).resizeDimen(R.dimen.rummy__download_image, R.dimen.rummy__download_image)
								.centerCrop().into(h.imageView);
					}

					String website = DownloadInfo.getWebsite(download.url);

					// The favicon is fetched from the site root over plain http, and the
					// placeholder keeps the slot blank until it loads.
					String favicon = "http://" + website + "/favicon.ico";
					try {
						Picasso.with(mContext).load(favicon).placeholder(R.drawable.trans)
								.into(h.websiteImage);
						h.websiteImage.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						h.websiteImage.setVisibility(View.GONE);
					}

					website = website.replaceFirst("www.", "");
					// Hosts longer than 25 characters are cut to 22 plus "...", so a 30-character
					// host is shown as 25 characters.
					if (website != null && website.length() > 25) {
						website = website.substring(0, 22) + "...";
					}

					h.textFilename.setText(download.name);
					// Finished rows show their completion time, taken from endTime.
					h.textDate.setText(
							new SimpleDateFormat(FileUtil.DATE_FORMATS[6]).format(new Date(download.endTime)));
					h.textSite.setText(website);

					h.textInfo.setText(Html.fromHtml("<strong>" + FileUtil.formatFileSize(download.fileLength) +
							"</strong>  <small>" + download.dlPath + "</small>"));

				} else if (obj instanceof DownloadInfo) {
					DownloadInfo downloadInfo = (DownloadInfo) obj;

					String imageUrl = FileIcon.RemoteIcon.getUrl(new File(downloadInfo.downloadPath));

					// For a running download, the file type is judged from the URL's filename, and
					// an image's thumbnail loads from its URL rather than from the local file
					// still being written.
					FileType fileType = FileType.getType(downloadInfo.getUrlFilename());
					if (fileType == FileType.Image) imageUrl = downloadInfo.url;

					Picasso.with(mContext).load(imageUrl).resizeDimen(R.dimen.rummy__download_image, R.dimen.rummy__download_image)
							.centerCrop().into(h.imageView);

					String website = downloadInfo.getWebsite();

					String favicon = "http://" + website + "/favicon.ico";
					try {
						Picasso.with(mContext).load(favicon).placeholder(R.drawable.trans)
								.into(h.websiteImage);
						h.websiteImage.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						h.websiteImage.setVisibility(View.GONE);
					}

					website = website.replaceFirst("www.", "");
					if (website != null && website.length() > 25) {
						website = website.substring(0, 22) + "...";
					}

					h.textFilename.setText(downloadInfo.getName());
					// For a running download the date slot shows progress instead: the amount
					// downloaded and the remaining time. These are recomputed each time a
					// DOWNLOAD_UPDATED broadcast rebinds the rows.
					h.textDate.setText(
							Html.fromHtml("<small><em>" + downloadInfo.printDownloadAmount() +
									"</em></small>, <strong>" + downloadInfo.printRemainingTime() + "</strong>"));
					h.textSite.setText(website);

					h.textInfo.setText(downloadInfo.downloadPath);
				}

				// Fonts are applied on every bind, whichever download kind the row shows.
				h.textSite.setTypeface(mTitleFont);
				h.textDate.setTypeface(mRegFont);

			} else if (viewHolder instanceof SectionHolder) {
				if (obj instanceof String) {
					SectionHolder sh = (SectionHolder) viewHolder;
					sh.headerText.setText((String) obj);
					sh.headerText.setTypeface(mTitleFont);
					// The header row is made disabled and non-clickable on each bind.
					convertView.setEnabled(false);
					convertView.setClickable(false);

				}
			}

			return convertView;
		}
	}

	/**
	 * A progress update only rebinds the existing rows. Any other action can add, finish or remove
	 * a download, so it triggers a full load().
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Downloader.Actions.DOWNLOAD_UPDATED)) {
				mAdapter.notifyDataSetChanged();
			} else {
				load();
			}
		}
	};

}
