/*
 * Drives a popup with five mutually exclusive screens, all switched through setShowType: a share
 * menu, a server document tree, an empty notice, a list of mounted storage volumes and a local
 * file browser. Item clicks on every list pass a network check in onItemClick and are then routed
 * by the list they came from. Document clicks open a whiteboard, local file clicks start an
 * upload, and directory clicks go one level deeper. The back button and dismiss both call goBack,
 * which steps up one level; within this class only closeWindow calls super.dismiss. Screens share
 * the current server directory guid, the device root and current local path, and a stack of scroll
 * positions used when returning up the document tree.
 */
package com.drabefen.fmctv.popupwindow;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.base.BasePopupWindow;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.model.DirectoryLister;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.share.DocManager;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.WhiteBoardManager;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.manager.util.StorageUtils;
import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.wbtech.ums.UmsAgent;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 文件弹窗，用来打开文档或上传本地文件到白板
 */
public class FilesPopupWindow extends BasePopupWindow implements View.OnClickListener,
        AdapterView.OnItemClickListener, CustomAdapter.LayoutView {
    /**
     * Extensions a local file must have, compared case-insensitively in addFileEntry, to be listed
     * in the file browser; files with any other extension are left out, while directories are
     * always listed.
     */
    private static final String[] supportedExtensions = { "txt", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "bmp", "jpg",
                    "jpeg", "gif", "png", "pdf" };

    private enum ShowType {
		SHOW_TYPE_SHARE(0),
		SHOW_TYPE_EMPTY(1),
		SHOW_TYPE_FILES(2),
		SHOW_TYPE_DEVICE(3),
		SHOW_TYPE_SCAN(4);

		private int value = 0;
		
		ShowType(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Views found once in setupContent; setShowType toggles the back button and the six content
	 * views so that exactly one content area is visible at a time.
	 */
	private ImageButton backButton;
    private ImageButton dirBackButton;
    private TextView titleView;
	private ListView shareListView;
	private ListView filesListView;
	private RelativeLayout emptyLayout;
	private LinearLayout pathLayout;
    private TextView pathView;
	private ListView scanListView;
	private ListView devicesListView;

	
	/**
	 * One adapter per list, each using this class as its LayoutView so that setView can build rows
	 * for all four lists.
	 */
	private CustomAdapter<ShareMenuItem> shareAdapter;
	private CustomAdapter<FileListItem> fileAdapter;
	private CustomAdapter<FileEntry> scanAdapter;
	private CustomAdapter<DeviceItem> deviceAdapter;

	// 当前文件夹的guid
	private String currentDirGuid = DocManager.getRootDirGuid();
	// 扫描显示的设备路径
	private String devicePath;
	// 扫描显示的当前文件夹路径
	private String currentPath;
	// 用于记录滚动状态
    private LinkedList<ScrollPosition> scrollStack = new LinkedList<>();
	
	/**
	 * Screen currently shown; goBack switches on it to decide what one step back means.
	 */
	private ShowType showType;

    /**
     * The order of calls matters: setupContent must find the views before attachActivity builds
     * the adapters and shows the share menu, and initViews wires listeners onto those same views.
     */
    public FilesPopupWindow(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.popupwindow_files, null);

        setContentView(contentView);
        setupContent(contentView);
        attachActivity(activity);

        initViews();
    }

    @Override
    protected void initViews() {
        // All four lists share one item-click handler, which tells them apart by the parent view.
        shareListView.setOnItemClickListener(this);
        filesListView.setOnItemClickListener(this);
        scanListView.setOnItemClickListener(this);
        devicesListView.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
        dirBackButton.setOnClickListener(this);
        // The share list gets no key listener, so only the three other lists trap the D-pad up
        // key.
        filesListView.setOnKeyListener(new ListKeyListener(filesListView));
        scanListView.setOnKeyListener(new ListKeyListener(scanListView));
        devicesListView.setOnKeyListener(new ListKeyListener(devicesListView));

        // Registered once per popup instance and never removed here.
        UserModel.getInstance().addUserStateUpdateListener(new UserStateListener());
    }

    /**
     * Closes the popup while it is showing if the local user no longer holds the main speaker
     * state, because every share action in this popup needs that state.
     */
    private class UserStateListener extends UserHelper.UserStateUpdateListener {
        UserStateListener() {
            super(64, UserHelper.UserStateUpdateListener.ThreadMode.MAIN);
        }

        @Override
        public void onUserStateUpdate(int action, BaseUser localUser, BaseUser[] updateUsers) {
            if (isShowing()
                    && !UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                closeWindow();
            }
        }
    }

    /**
     * Consumes D-pad up presses to keep focus from leaving a list. The scan list consumes the
     * press only while the directory back button has focus; the other lists consume it only when
     * their first row is selected.
     */
    private class ListKeyListener implements View.OnKeyListener {

	    private ListView listView;

	    private ListKeyListener(ListView listView) {
            this.listView = listView;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (listView == scanListView) {
                    if (dirBackButton.hasFocus()) {
                        return true;
                    }
                } else if (listView.getSelectedItemPosition() == 0) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Builds every adapter before the first setShowType call, because that call and later ones
     * read the adapters.
     */
    @Override
    protected void attachActivity(Activity activity) {
        super.attachActivity(activity);
        initShareMenu();
        initFileList();
        initScanList();
        initDeviceList();
        setShowType(ShowType.SHOW_TYPE_SHARE);
    }

    @Override
    protected void setupContent(View contentView) {
        backButton = (ImageButton)contentView.findViewById(R.id.files_back_button);
        dirBackButton = (ImageButton)contentView.findViewById(R.id.file_dir_back_image_button);
        titleView = (TextView)contentView.findViewById(R.id.files_title_textview);
        shareListView = (ListView)contentView.findViewById(R.id.files_share_listview);
        filesListView = (ListView)contentView.findViewById(R.id.files_info_listview);
        emptyLayout = (RelativeLayout)contentView.findViewById(R.id.files_empty_layout);
        pathLayout = (LinearLayout)contentView.findViewById(R.id.file_path_linear_layout);
        pathView = (TextView)contentView.findViewById(R.id.files_path_textview);
        scanListView = (ListView)contentView.findViewById(R.id.files_scan_listview);
        devicesListView = (ListView)contentView.findViewById(R.id.storage_devices_listview);
    }

    /**
     * Every showing starts from the share menu. The back button is clickable and focusable only in
     * touch mode, so D-pad users go back through dismiss instead.
     */
    @Override
    public void showAtAnchor(View anchorView) {
        super.showAtAnchor(anchorView);
        setShowType(ShowType.SHOW_TYPE_SHARE);
        backButton.setClickable(shareListView.isInTouchMode());
        backButton.setFocusable(shareListView.isInTouchMode());
    }

    /**
     * Dismissing, for example from the base class or the system, steps back one screen instead of
     * closing; goBack closes the window only from the share menu.
     */
    @Override
    public void dismiss() {
        goBack();
    }

    /**
     * Clears the saved scroll positions so that the next visit to the document tree starts fresh,
     * then really dismisses the popup.
     */
    void closeWindow() {
        scrollStack.clear();
        super.dismiss();
    }
	
	/**
	 * Builds the share menu from parallel name and icon arrays. When shouldCheckUpdate is true the
	 * last entry is dropped; for example, four names give three items. onShareOptionClicked maps
	 * rows by index, so the order of the arrays must match its cases.
	 */
	private void initShareMenu() {
		Resources res = activity.getResources();
		String[] shareArray = res.getStringArray(R.array.share_menu_name_array);
		TypedArray iconArray = res.obtainTypedArray(R.array.share_menu_icon_array);
		ArrayList<ShareMenuItem> shareMenuList = new ArrayList<>();
		int length = shareArray.length;
		if (ServerConfigUtils.shouldCheckUpdate(activity)) {
			length = length - 1;
		}
		for (int i = 0; i < length; i++) {
			ShareMenuItem item = new ShareMenuItem();
			item.title = shareArray[i];
			item.icon = iconArray.getDrawable(i);
			shareMenuList.add(item);
		}
		
		
		shareAdapter = new CustomAdapter<>(shareMenuList);
		shareAdapter.setLayoutView(this);
		shareListView.setAdapter(shareAdapter);
		// The TypedArray must be recycled after its drawables have been read.
		iconArray.recycle();
	}
	
	/**
	 * Maps a lower-case extension to a list icon; txt and any unmatched value fall back to the
	 * text icon.
	 */
	private int getFileIconRes(String extern) {
		int resId = R.drawable.file_list_icon_text;
		switch (extern) {
		case "doc":
		case "docx":
			resId = R.drawable.file_list_icon_word;
			break;
			
		case "ppt":
		case "pptx":
			resId = R.drawable.file_list_icon_ppt;
			break;
			
		case "xls":
		case "xlsx":
			resId = R.drawable.file_list_icon_excel;
			break;
			
		case "jpeg":
		case "jpg":
		case "bmp":
		case "png":
		case "gif":
			resId = R.drawable.file_list_icon_pic;
			break;
			
		case "pdf":
			resId = R.drawable.file_list_icon_pdf;
			break;
		}
		
		return resId;
	}
	
	/**
	 * Reloads the document list for currentDirGuid. An empty or null list at the root switches to
	 * the empty screen. A null list leaves the adapter holding its previous rows.
	 */
	private void refreshFileList() {
	    ArrayList<FileListItem> dataList = DocManager.getCurDocList(currentDirGuid);
        if ((dataList == null || dataList.size() == 0)
                && currentDirGuid.equals(DocManager.getRootDirGuid())) {
            setShowType(ShowType.SHOW_TYPE_EMPTY);
        }
        if (dataList != null) {
            fileAdapter.updateDataAndNotifyDataChanged(dataList);
        }
	}
	
	private void initFileList() {

	    createFileAdapter();
		fileAdapter.setLayoutView(this);
		filesListView.setAdapter(fileAdapter);
	}

    /**
     * If the list fetched for the hard-coded guid holds exactly one item whose fileType is not 2,
     * browsing starts inside that item; otherwise it starts at that guid. The adapter is then
     * filled with the chosen directory's list.
     */
    private void createFileAdapter() {
        List<FileListItem> list = DocManager.getCurDocList("00000000,0000,0000,00,00,00,00,00,00,00,00");
        // if there is only one item on the root and its type is not 2,
        // take its sub list.
        if (list.size() == 1
                && list.get(0).fileType != 2) {
            currentDirGuid = list.get(0).guidFile;
        } else {
            currentDirGuid = "00000000,0000,0000,00,00,00,00,00,00,00,00";
        }

        ArrayList<FileListItem> dataList = DocManager.getCurDocList(currentDirGuid);

        fileAdapter = new CustomAdapter<>(dataList);
    }

    /**
     * Each case sets the visibility of every content view so that no earlier screen stays visible.
     * Some cases also load data, so calling this method both shows and refreshes a screen.
     */
    private void setShowType(ShowType type) {
		showType = type;
		switch (type) {
		case SHOW_TYPE_EMPTY:
			backButton.setVisibility(View.GONE);
			shareListView.setVisibility(View.GONE);
			filesListView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			pathLayout.setVisibility(View.GONE);
			scanListView.setVisibility(View.GONE);
			devicesListView.setVisibility(View.GONE);
			titleView.setText(activity.getString(R.string.file_list_title));
			break;
			
		case SHOW_TYPE_FILES:
			backButton.setVisibility(View.VISIBLE);
			shareListView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			pathLayout.setVisibility(View.GONE);
			scanListView.setVisibility(View.GONE);
			filesListView.setVisibility(View.VISIBLE);
			devicesListView.setVisibility(View.GONE);
			// The root directory shows the generic title; any other directory shows its display
			// name, and keeps the old title if the guid is no longer known.
			if (currentDirGuid.equals(DocManager.getRootDirGuid())) {
				titleView.setText(activity.getString(R.string.file_list_title));
			} else {
				FileListItem fileItem = DocManager.getFileListItem(currentDirGuid);
				if (fileItem != null) {
					titleView.setText(fileItem.fileDisplayName);
				}
			}
			// May call setShowType(SHOW_TYPE_EMPTY) re-entrantly when the root is empty, leaving
			// showType as EMPTY once this case ends.
			refreshFileList();

            // 获取listView焦点
            filesListView.requestFocus();
			break;
			
		case SHOW_TYPE_DEVICE:
			backButton.setVisibility(View.VISIBLE);
			shareListView.setVisibility(View.GONE);
			filesListView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			pathLayout.setVisibility(View.GONE);
			scanListView.setVisibility(View.GONE);
			devicesListView.setVisibility(View.VISIBLE);
            titleView.setText(activity.getString(R.string.select_document));
            // 获取listView焦点
            devicesListView.requestFocus();
			// The device list is reloaded on every entry so that newly mounted or removed volumes
			// show up.
			refreshDevices();
			break;
			
		case SHOW_TYPE_SCAN:
			backButton.setVisibility(View.VISIBLE);
			shareListView.setVisibility(View.GONE);
			filesListView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			pathLayout.setVisibility(View.VISIBLE);
			scanListView.setVisibility(View.VISIBLE);
			devicesListView.setVisibility(View.GONE);
            titleView.setText(activity.getString(R.string.select_document));
            // 获取listView焦点
            scanListView.requestFocus();

            // Restarts browsing at the selected device root. loadFileList also sets currentPath,
            // so the following updateScanBackButton finds the two paths equal and hides the
            // directory back button.
            setScanData(loadFileList(devicePath));
            updateScanBackButton();
			break;
			
		case SHOW_TYPE_SHARE:
			backButton.setVisibility(View.GONE);
			shareListView.setVisibility(View.VISIBLE);
			filesListView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			pathLayout.setVisibility(View.GONE);
			scanListView.setVisibility(View.GONE);
			devicesListView.setVisibility(View.GONE);
			titleView.setText(activity.getString(R.string.share_title));
			break;

		default:
			break;
		}
	}
	
	/**
	 * Fills the scan adapter once from the file system root; loadFileList also sets currentPath
	 * and the path text as a side effect.
	 */
	private void initScanList() {

	    ArrayList<FileEntry> scanList = loadFileList(File.separator);
		scanAdapter = new CustomAdapter<>(scanList);
		scanAdapter.setLayoutView(this);
		scanListView.setAdapter(scanAdapter);
	}

    private void setScanData(ArrayList<FileEntry> fileList) {
        scanAdapter.updateDataAndNotifyDataChanged(fileList);
	}

    /**
     * One row in the local file browser. sizeText is set only for regular files and stays null for
     * directories.
     */
    private class FileEntry {
        private String fileName;
        private String sizeText;
        private boolean isDirectory;
        private int iconRes;
    }

	/**
	 * Records path as currentPath and shows it before listing, so both change even if the listing
	 * fails. Hidden and unsupported files are filtered out and the rest are sorted with
	 * directories first. If an exception is thrown, the entries collected so far are returned
	 * unsorted.
	 */
	private ArrayList<FileEntry> loadFileList(String path) {
		currentPath = path;
		pathView.setText(path);

        ArrayList<FileEntry> scanList = new ArrayList<>();
        Comparator<FileEntry> comparator = new Comparator<FileEntry>() {

            // Only the first characters are compared: equal first characters return 0, and because
            // Collections.sort is stable those entries keep their listing order. Otherwise a US
            // collator is used if either character is below 255, and a Chinese collator if both
            // are 255 or above.
            private int compareNames(String string1, String string2) {
                char char1 = string1.charAt(0);
                char char2 = string2.charAt(0);

                if (char1 == char2) {
                    return 0;
                }

                Locale locale;
                if (char1 < 255 || char2 < 255) {
                    locale = Locale.US;
                } else {
                    locale = Locale.CHINESE;
                }

                return Collator.getInstance(locale).compare(string1, string2) < 0 ? -1 : 1;
            }

            @Override
            public int compare(FileEntry entry1, FileEntry entry2) {
                // When both entries are directories or both are files, the names decide; otherwise
                // the directory sorts first.
                if ((entry1.isDirectory && entry2.isDirectory)
                        || (!entry1.isDirectory && !entry2.isDirectory)) {
                    return compareNames(entry1.fileName, entry2.fileName);
                } else if (entry1.isDirectory && !entry2.isDirectory) {
                    return -1;
                } else if (!entry1.isDirectory && entry2.isDirectory) {
                    return 1;
                }

                return 0;
            }
        };

        try {
            ArrayList<File> fileList = DirectoryLister.listDirectory(path);
            if (fileList != null) {
                int count = fileList.size();
                for (int i = 0; i < count; i++) {
                    File rawFile = fileList.get(i);
                    addFileEntry(scanList, rawFile);
                }
            }

            Collections.sort(scanList, comparator);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scanList;
	}

    /**
     * Appends an entry for rawFile unless its name starts with a dot or, for a regular file, its
     * extension is not supported. The extension is the text after the last dot; a name with no dot
     * uses the whole name, so it is kept only if the whole name equals a supported extension.
     */
    private void addFileEntry(ArrayList<FileEntry> scanList, File rawFile) {
        FileEntry entry = new FileEntry();
        entry.fileName = rawFile.getName();
        if (entry.fileName.startsWith(".")) { // skip the files that starts with "."
            return;
        }

        entry.isDirectory = rawFile.isDirectory();
        entry.iconRes = entry.isDirectory ? R.drawable.file_list_icon_dir : getFileIconRes(entry.fileName.substring(entry.fileName.lastIndexOf(".") + 1));

        if (rawFile.isFile()) {
            String fileExtern = entry.fileName.substring(entry.fileName.lastIndexOf(".") + 1);

            boolean flag = false;
            for (String extern : supportedExtensions) {
                if (fileExtern.equalsIgnoreCase(extern)) {
                    flag = true;
                    break;
                }
            }

            if (!flag) {
                return;
            }

            // File size is read only for files that passed the extension filter.
            long fileLength = rawFile.length();
            entry.sizeText = formatFileSize(fileLength);
        }

        scanList.add(entry);
    }

    /**
     * Formats a byte count with binary units. Sizes from 1 to 1023 bytes round up to 1KB, and the
     * KB range uses integer division, so 1536 bytes gives 1KB. Larger units show two decimals, so
     * 3145728 bytes gives 3.00MB. Zero or negative lengths give 0KB.
     */
    private String formatFileSize(long length) {
		String fileSize = "0KB";
		
		if (length > 0 && length < 1024) {
			fileSize = "1KB";
		} else if (length >= 1024 && length < (long)Math.pow(1024, 2)) {
			fileSize = length / 1024 + "KB";
		} else if (length >= (long)Math.pow(1024, 2) && length < (long)Math.pow(1024, 3)) {
			fileSize = String.format(Locale.CHINA, "%.2fMB", (double)length / Math.pow(1024, 2));
		} else if (length >= (long)Math.pow(1024, 3) && length < (long)Math.pow(1024, 4)) {
			fileSize = String.format(Locale.CHINA, "%.2fGB", (double)length / Math.pow(1024, 3));
		} else if (length >= (long)Math.pow(1024, 4)) {
			fileSize = String.format(Locale.CHINA, "%.2fTB", (double)length / Math.pow(1024, 4));
		}
		
		return fileSize;
	}

	private void initDeviceList() {

        ArrayList<DeviceItem> devices = loadDevices();

		deviceAdapter = new CustomAdapter<>(devices);
		deviceAdapter.setLayoutView(this);
		devicesListView.setAdapter(deviceAdapter);
	}

    /**
     * Lists mounted storage volumes only. From Lollipop on, a removable volume is marked external
     * and gets the USB-drive label; everything else, and every volume on older releases, is marked
     * internal. An exception ends the scan and returns the volumes gathered so far.
     */
    private ArrayList<DeviceItem> loadDevices() {
        ArrayList<DeviceItem> devices = new ArrayList<>();
        try {
            for (String sPath : StorageUtils.getVolumePaths(activity)) {
                DeviceItem item = new DeviceItem();
                item.path = sPath;
                if (StorageUtils.checkMounted(activity, sPath)) {
                    String label;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (Environment.isExternalStorageRemovable(new File(sPath))) {
                            item.type = DeviceItem.Type.EXTERNAL;
                            label = activity.getString(R.string.u_pan);
                        } else {
                            item.type = DeviceItem.Type.INTERNAL;
                            label = activity.getString(R.string.internal_device);
                        }
                    } else {
                        item.type = DeviceItem.Type.INTERNAL;
                        label = activity.getString(R.string.internal_device);
                    }
                    item.label = label;

                    devices.add(item);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devices;
    }

    private static class DeviceItem {
	    private enum Type {
	        INTERNAL,
            EXTERNAL
        }

	    Type type;
	    String label;
	    String path;
    }

    private class FileViewHolder {
	    TextView nameView;
	    ImageView  typeIconView;
	    ImageView folderArrowView;
    }
	
	/**
	 * Shared row factory for all four adapters, chosen by the parent list; any parent other than
	 * the first three lists gets a device row.
	 */
	@Override
	public View setView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		if (parent == shareListView) {
			ret = getShareItemView(position, convertView);
			
		} else if (parent == filesListView) {
			ret = getFileItemView(position, convertView);
			
		} else if (parent == scanListView) {
			ret = getScanItemView(position, convertView);
			
		} else {
			ret = getDeviceItemView(position, convertView);
		}
		
		return ret;
	}
	
	private class ScanViewHolder {
	    private ImageView iconView;
	    private TextView nameView;
	    private TextView sizeView;
    }
	
	/**
	 * Reuses convertView and its tagged holder when one is given, and otherwise inflates a new
	 * row. The size text is hidden for directories.
	 */
	private View getScanItemView(int position, View convertView) {
		View ret = null;
		
		ScanViewHolder holder = null;
		if (convertView == null) {
			ret = LayoutInflater.from(activity).inflate(R.layout.item_scan_list, null);
			holder = new ScanViewHolder();
			holder.iconView = (ImageView)ret.findViewById(R.id.scan_icon_imageview);
			holder.nameView = (TextView)ret.findViewById(R.id.scan_name_textview);
			holder.sizeView = (TextView)ret.findViewById(R.id.scan_size_textview);
			ret.setTag(holder);
		} else {
			ret = convertView;
			holder = (ScanViewHolder)ret.getTag();
		}
		
		
		FileEntry data = scanAdapter.getAdapterData().get(position);
		holder.iconView.setImageResource(data.iconRes);
		holder.nameView.setText(data.fileName);

		if (data.isDirectory)
            holder.sizeView.setVisibility(View.GONE);
        else
            holder.sizeView.setVisibility(View.VISIBLE);
		holder.sizeView.setText(data.sizeText);
		
		return ret;
	}
	
	private class DeviceViewHolder {
	    private ImageView iconView;
	    private TextView nameView;
	}

	/**
	 * Shows the internal-storage icon for INTERNAL volumes and the USB-drive icon for every other
	 * volume.
	 */
	private View getDeviceItemView(int position, View convertView) {
		View ret = null;
		
		DeviceViewHolder holder = null;
		if (convertView == null) {
			ret = LayoutInflater.from(activity).inflate(R.layout.item_device_list, null);
			holder = new DeviceViewHolder();
			holder.iconView = (ImageView)ret.findViewById(R.id.icon_image_view);
			holder.nameView = (TextView)ret.findViewById(R.id.name_text_view);
			ret.setTag(holder);
		} else {
			ret = convertView;
			holder = (DeviceViewHolder)ret.getTag();
		}
		
		
		DeviceItem data = deviceAdapter.getAdapterData().get(position);
		int iconRes = (data.type == DeviceItem.Type.INTERNAL) ? R.drawable.device_list_icon_internal : R.drawable.device_list_icon_upan;
		holder.iconView.setImageResource(iconRes);
		holder.nameView.setText(data.label);
		return ret;
	}
	
	private class ShareViewHolder {
	    ImageView iconView;
	    TextView nameView;
	    ImageView arrowView;
    }
	
	private View getShareItemView(int position, View convertView) {
		View ret = null;
		
		ShareViewHolder holder = null;
		if (convertView == null) {
			ret = LayoutInflater.from(activity).inflate(R.layout.item_share_list, null);
			holder = new ShareViewHolder();
			holder.iconView = (ImageView)ret.findViewById(R.id.item_share_icon);
			holder.nameView = (TextView)ret.findViewById(R.id.item_share_name);
			holder.arrowView = (ImageView)ret.findViewById(R.id.item_share_ivec);
			ret.setTag(holder);
		} else {
			ret = convertView;
			holder = (ShareViewHolder)ret.getTag();
		}
		
		
		ShareMenuItem data = shareAdapter.getAdapterData().get(position);
		holder.iconView.setBackground(data.icon);
		holder.nameView.setText(data.title);
		
		return ret;
	}

	/**
	 * Rows with fileType 0 are directories and get the folder icon plus a visible arrow. Other
	 * rows pick an icon from fileExName, with the text icon when it is null.
	 */
	private View getFileItemView(int position, View convertView) {
		View ret;
		
		FileViewHolder holder;
		if (convertView == null) {
			ret = LayoutInflater.from(activity).inflate(R.layout.item_file_list_listview, null);
			holder = new FileViewHolder();
			holder.nameView = (TextView)ret.findViewById(R.id.fileNameOnFileList);
			holder.typeIconView = (ImageView)ret.findViewById(R.id.iconOfFileType);
			holder.folderArrowView = (ImageView)ret.findViewById(R.id.ivec);
			ret.setTag(holder);
		} else {
			ret = convertView;
			holder = (FileViewHolder)ret.getTag();
		}

		FileListItem data = fileAdapter.getAdapterData().get(position);
	    int iconRes = R.drawable.file_list_icon_text;
        holder.nameView.setText(data.fileDisplayName);

        if (data.fileType == 0) { //是目录
            holder.folderArrowView.setVisibility(View.VISIBLE);
            iconRes = R.drawable.file_list_icon_dir;
        } else {
            holder.folderArrowView.setVisibility(View.GONE);
            if (data.fileExName != null)
                iconRes = getFileIconRes(data.fileExName);
        }
        holder.typeIconView.setImageResource(iconRes);
		
		return ret;
	}

    /**
     * Menu positions follow the order of the arrays read in initShareMenu. Each option first needs
     * the local user to hold the main speaker state; otherwise it asks for it through
     * requestMainSpeaker, which closes the popup.
     */
    private void onShareOptionClicked(int position) {
        switch (position) {
            case 0://白板
                if (!UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                    requestMainSpeaker("whiteboard");
                } else {
                    if (WhiteBoardManager.isFull()) {
                        ToastUtils.showShort(activity, activity.getString(R.string.open_file_over_count));
                        return;
                    }
                    // Opens a blank whiteboard, makes it the shown share and resets the meeting
                    // layout. The event flag is true when the first share row is not selected.
                    long docID = WhiteBoardModel.getInstance().openWb();
                    ShareBeanManager.setShowById(docID);
                    restoreLayoutAfterShare();
                    EventUtil.sendEvent(8,
                            !shareListView.getChildAt(0).isSelected());
                    closeWindow();
                }

                break;

            case 1: //共享屏幕
                UmsAgent.onEvent(HstApplication.getContext(), "Toolbar_sharing_screen");
                // Screen sharing is refused on releases before Lollipop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ToastUtils.showShort(activity, activity.getString(R.string.open_share_error));
                    return;
                }
                if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                    EventUtil.sendEvent(6, null);
                    closeWindow();
                } else {
                    requestMainSpeaker("deskTop");
                }
                break;

            case 2://文档列表
                if(UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                    goToRootDir();
                } else {
                    requestMainSpeaker("document");
                }

                break;

            case 3://上传文件
                if(UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                    setShowType(ShowType.SHOW_TYPE_DEVICE);
                } else {
                    requestMainSpeaker("document");
                }

                break;

            default:
                break;
        }
    }

    private class ShareMenuItem {
	    private String title;
	    private Drawable icon;
    }
	
	
	/**
	 * Returns the adapter row at position only while its guid still appears in DocManager's full
	 * file list; null means the row is stale.
	 */
	private FileListItem getFileListItem(int position) {

        FileListItem data = fileAdapter.getAdapterData().get(position);
        for (FileListItem item : DocManager.getTotalFileList()) {
            if (data.guidFile.equals(item.guidFile)) {
                return data;
            }
        }
		
		return null;
	}

    /**
     * Returns the fileType of the adapter row at position, or -1 if that row is null, and
     * refreshes the document list in both cases so that stale rows are reloaded.
     */
    private long getFileType(int position) {

        FileListItem data = fileAdapter.getAdapterData().get(position);
        if (data != null) {
            refreshFileList();
            return data.fileType;
        }
        refreshFileList();
        return -1;
    }

    /**
     * A stale row shows a directory-missing or file-missing message, based on its type, and the
     * list is refreshed. A file closes the popup and opens it as a whiteboard. A directory saves
     * the scroll position, descends and shows the new directory from the top.
     */
    private void onFileItemClicked(int position) {
        FileListItem item = getFileListItem(position);
        if (item == null) {
            if (getFileType(position) == 0) {
                ToastUtils.showShort(activity, activity.getString(R.string.dir_not_exist));
            } else {
                ToastUtils.showShort(activity, activity.getString(R.string.file_not_exist));
            }
            return;
        }
        if (item.fileType != 0) {
            closeWindow();
            if (WhiteBoardManager.isFull()) {
                ToastUtils.showShort(activity, activity.getString(R.string.open_file_over_count));
                return;
            }
            long uDocID = WhiteBoardModel.getInstance().openWb(item);
            // Failure is reported only when openWb returns -1 and no whiteboard with this guid is
            // already open.
            if (uDocID == -1
                    && WhiteBoardManager.getWhiteBoardByGuid(item.guidFile) == null) {
                ToastUtils.showShort(activity, activity.getString(R.string.file_server_disconnect));
            } else {
                RuntimeFlags.setLocalDocument(false);
                ShareBeanManager.setShowById(uDocID);
                restoreLayoutAfterShare();
            }
        } else {
            pushScrollPosition(filesListView, position);
            currentDirGuid = item.guidFile;
            setShowType(ShowType.SHOW_TYPE_FILES);
            filesListView.setSelection(0);
        }
    }

	/**
	 * Row index and pixel offset of that row's top edge, used to restore the list when coming back
	 * up.
	 */
	private class ScrollPosition {
        private int position = 0;
        private int offset = 0;
    }

    /**
     * Saves the clicked row and its current top offset. The child index is the adapter position
     * minus the first visible position; for example, with row 10 first visible, clicking row 13
     * reads child 3. Requires the clicked row to be on screen.
     */
    private void pushScrollPosition(ListView listView, int position) {
        ScrollPosition scrollPosition = new ScrollPosition();
        scrollPosition.position = position;
        View first = listView.getChildAt(position - listView.getFirstVisiblePosition());
        scrollPosition.offset = first.getTop();
        scrollStack.push(scrollPosition);
    }

    /**
     * Returns null when the stack is empty, for example after goToRootDir has cleared it.
     */
    private ScrollPosition popScrollPosition() {
        if (!scrollStack.isEmpty()) {
            return scrollStack.pop();
        }
        return null;
    }

    /**
     * Builds the target path from the shown path text and the row name. A missing target reloads
     * the current directory. A directory is opened from its top. A file must pass several checks
     * before the upload starts and the popup closes.
     */
    private void onScanItemClicked(int position) {
        String mediaPath = pathView.getText().toString() + "/" + scanAdapter.getAdapterData().get(position).fileName;
        File mediaFile = new File(mediaPath);
        if (!mediaFile.exists()) {
            ToastUtils.showShort(activity, scanAdapter.getAdapterData().get(position).isDirectory ? R.string.room_list_dir_not_exist :
                    R.string.room_list_file_not_exist);
            setScanData(loadFileList(currentPath));
            return;
        }

        if (mediaFile.isDirectory()) {
            setScanData(loadFileList(mediaPath));
            updateScanBackButton();
            scanListView.setSelection(0);
        } else {
            // Files whose absolute path is longer than 64 characters are rejected.
            if (mediaFile.getAbsolutePath().length() > 64) {
                ToastUtils.showShort(activity, R.string.file_name_too_long);
                return;
            }
            String ext = mediaFile.getName().substring(mediaFile.getName().lastIndexOf(".") + 1);
            // Size is counted in whole mebibytes by integer division. A txt file of 5242880 bytes
            // gives 5 and is rejected; one byte less gives 4 and passes. Other files are rejected
            // only from 101 MiB up, since 100.9 MiB shifts down to 100. Because this is an
            // else-if, a txt file under 5 MiB skips the 100 MiB check.
            if (ext.equalsIgnoreCase("txt") && (mediaFile.length() / 1024 / 1024) >= 5) {
                ToastUtils.showShort(activity, R.string.txt_file_too_big);
                return;
            } else if ((mediaFile.length() >> 20) > 100) {
                ToastUtils.showShort(activity, R.string.file_too_big);
                return;
            }

            if (mediaFile.length() == 0) {
                ToastUtils.showShort(activity, R.string.can_not_share_empty_file);
                return;
            }

            if (WhiteBoardManager.isFull()) {
                ToastUtils.showShort(activity, activity.getString(R.string.open_file_over_count));
                return;
            }
            // Only one local upload may run at a time.
            if (UploadFileModel.getInstance().isStart()) {
                ToastUtils.showShort(activity, R.string.sharing_local_file);
                return;
            }
            // Any full-screen video is taken out of full screen before the upload starts.
            if (VideoModel.getInstance().hasVideoFullScreen()) {
                VideoInfo videoInfo = VideoModel.getInstance().getFullScreenVideoInfo();
                VideoModel.getInstance().broadcastVideoFullScreen(videoInfo, false);
            }
            UploadFileModel.getInstance().start(mediaFile);
            RuntimeFlags.setLocalDocument(true);
            closeWindow();
        }
	}
	
	/**
	 * Sets devicePath before switching to the scan screen, because the SHOW_TYPE_SCAN case and
	 * updateScanBackButton both read it.
	 */
	private void onDeviceItemClicked(int position) {
        if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
            DeviceItem item = deviceAdapter.getAdapterData().get(position);
            devicePath = item.path;
            setShowType(ShowType.SHOW_TYPE_SCAN);
            scanListView.setSelection(0);
        } else {
            requestMainSpeaker("document");
        }
	}

	/**
	 * Resets to the root directory and clears the saved scroll positions, because they belong to
	 * the levels being left.
	 */
	private void goToRootDir() {
        currentDirGuid = DocManager.getRootDirGuid();
        setShowType(ShowType.SHOW_TYPE_FILES);
        scrollStack.clear();
        filesListView.setSelection(0);
    }

	/**
	 * Takes any video out of full screen. The cultivate layout switches to data layout with data
	 * full screen; any other layout leaves full screen and returns to normal layout.
	 */
	private void restoreLayoutAfterShare() {
        if (VideoModel.getInstance().hasVideoFullScreen()) {
            VideoInfo videoInfo = VideoModel.getInstance().getFullScreenVideoInfo();
            VideoModel.getInstance().broadcastVideoFullScreen(videoInfo, false);
        }

        if (MeetingModel.getInstance().getLayoutType() ==
                MeetingModel.LayoutType.CULTIVATE_LAYOUT) {
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_DATA);
            MeetingModel.getInstance()
                    .broadcastFullScreenMode(MeetingModel.FullType.DATA_FULL_SCREEN, false);
        } else {
            MeetingModel.getInstance()
                    .broadcastFullScreenMode(MeetingModel.FullType.NOT_FULL_SCREEN, false);
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_NORMAL);
        }
    }

    /**
     * Empty and device screens go back to the share menu, the document tree goes up one directory,
     * and the file browser returns to the device list. The share menu falls to the default case
     * and closes the popup.
     */
    private void goBack() {
        switch (showType) {
            case SHOW_TYPE_EMPTY://从空列表显示弹出列表分享选项默认状态
            case SHOW_TYPE_DEVICE:
                setShowType(ShowType.SHOW_TYPE_SHARE);
                break;
            case SHOW_TYPE_FILES:
                navigateUp();
                break;
            case SHOW_TYPE_SCAN:
                showDevices();
                break;
            default:
                this.closeWindow();
                break;
        }
    }

    /**
     * Moves the file browser to the parent of currentPath. A null currentPath or any exception
     * returns to the share menu.
     */
    private void goToParentDir() {
        try {
            if (currentPath == null) {
                setShowType(ShowType.SHOW_TYPE_SHARE);
                return;
            }
            String parentPath = new File(currentPath).getParent();
            setScanData(loadFileList(parentPath));
            updateScanBackButton();
        } catch (Exception e) {
            setShowType(ShowType.SHOW_TYPE_SHARE);
        }
    }

    /**
     * At the root this returns to the share menu. Otherwise it moves to the parent guid and
     * restores the popped scroll position if that row still exists in the reloaded list. A guid
     * that DocManager no longer knows resets to the root.
     */
    private void navigateUp() {
        if (currentDirGuid == null) {
            return;
        }

        if (currentDirGuid.equals(DocManager.getRootDirGuid())) {
            // 到达了根目录
            setShowType(ShowType.SHOW_TYPE_SHARE);
        } else {

            FileListItem fileItem = DocManager.getFileListItem(currentDirGuid);
            if (fileItem == null) {
                // 不应该
                goToRootDir();
                return;
            }
            currentDirGuid = fileItem.guidParent;
            setShowType(ShowType.SHOW_TYPE_FILES);
            ScrollPosition position = popScrollPosition();
            if (position != null
                    && fileAdapter.getCount() > position.position) {
                filesListView.setSelectionFromTop(position.position, position.offset);
            }
        }
    }

	private void showDevices() {
        setShowType(ShowType.SHOW_TYPE_DEVICE);
    }

    /**
     * Hides the directory back button at the device root, so the file browser cannot go above the
     * selected volume. When the button is visible and the directory is empty, focus moves to it so
     * a D-pad user can still leave. devicePath must be set first.
     */
    private void updateScanBackButton() {
        int visibility;
        if (devicePath.equals(currentPath)) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        dirBackButton.setVisibility(visibility);
        if (visibility == View.VISIBLE
                && scanAdapter.getCount() < 1) {
            dirBackButton.requestFocus();
        }
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.files_back_button:
            goBack();
			break;

        case R.id.file_dir_back_image_button:
            goToParentDir();
            break;
		}
	}
	
	/**
	 * Every list click is ignored with a message while the network is unavailable.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    if (!NetUtils.isNetworkAvailable()) {
            ToastUtils.showShort(activity, activity.getString(R.string.global_network_disable));
            return;
        }

		if (shareListView == parent) {
			onShareOptionClicked(position);
		} else if (filesListView == parent) {
			onFileItemClicked(position);
		} else if (scanListView == parent) {
			onScanItemClicked(position);
		} else if (devicesListView == parent) {
			onDeviceItemClicked(position);
		}
	}
	
	/**
	 * 申请成为主讲人
	 */
	private void requestMainSpeaker(String shareType)  {
		// While a request is already waiting, the user is only told so. Otherwise the apply dialog
		// is shown, which requires the attached activity to be a MeetingActivity, and the popup
		// closes.
		if (UserModel.getInstance().getLocalUser().isMainSpeakerWait()) {
			ToastUtils.showShort(activity, activity.getString(R.string.share_applying_main_speaker));
		} else {
			((MeetingActivity)activity).showApplyMainDialog(shareType);
			closeWindow();
		}
	}
	
	public void refreshDevicesIfShowing() {
		if (isShowing()) {
			refreshDevices();
		}
	}

    public void refreshDevices() {

        deviceAdapter.updateDataAndNotifyDataChanged(loadDevices());
    }

	/**
	 * If the file browser is showing, it falls back to the device list because the browsed volume
	 * may be gone. The device list is then reloaded, but only while the popup is showing.
	 */
	public void onStorageChanged() {
		if (isShowing()) {
			if (showType == ShowType.SHOW_TYPE_SCAN) {
				setShowType(ShowType.SHOW_TYPE_DEVICE);
			}
			refreshDevices();
		}
	}
}
