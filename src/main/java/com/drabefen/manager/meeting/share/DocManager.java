/*
 * Static, app-wide cache of online document items, each identified by guidFile and linked to its
 * folder through guidParent. add and addAll keep docList sorted: folders come before other items,
 * names starting with ASCII punctuation come last, and the rest follow case-insensitive
 * Chinese-locale collation. rename re-sorts, while del and moveDir leave the order as it is.
 * getCurDocList fills one shared list, so each call overwrites the list returned by the previous
 * call.
 */
package com.drabefen.manager.meeting.share;

import android.text.TextUtils;

import com.drabefen.nativeapi.adaptor.WFILELISTITEM;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 在线文档列表管理
 */
public class DocManager {

	/** 文件夹类型 */
	public final static long FILE_TYPE_DIR = 0;
	/** 文件类型 */
	public final static long FILE_TYPE_FILE = 2;
	/** 根文件夹类型 */
	public final static long FILE_TYPE_ROOT_DIR = 4;
	/** 根文件夹的父项ID 总共11段 */
	public static final String ROOT_DIR_PARENT_GUID = "00000000,0000,0000,00,00,00,00,00,00,00,00";

	// 可见ASCII字符中的非字母数字字符，以此类字符开头的名称排序时排在后面
	private static final String REGEX_SPECIAL_CHAR = "((?=[\\x21-\\x7e]+)[^A-Za-z0-9])";
	/**
	 * Returned as is by getTotalFileList, so callers see and can change the live cache.
	 */
	private static ArrayList<WFILELISTITEM> docList = new ArrayList<WFILELISTITEM>();
	/**
	 * Refilled by every getCurDocList call; callers all receive this same instance.
	 */
	private static ArrayList<WFILELISTITEM> curDocList = new ArrayList<WFILELISTITEM>();
	
	/**
	 * 添加在线文档项  会检查保证无重复项guidFile相同的在线文档项
	 */
	public static void add(WFILELISTITEM item) {
		if (item == null) {
			return;
		}

		// At most one item with the same guidFile is removed; the new item is then appended and
		// the whole list re-sorted. The break keeps the loop from continuing after the removal.
		for (int index = 0; index < docList.size(); index++) {
			WFILELISTITEM tempItem = docList.get(index);
			if (tempItem.guidFile.equals(item.guidFile)) {
				docList.remove(tempItem);
				break;
			}
		}
		docList.add(item);
		sort();
	}
	
	/**
	 * 将在线文档数组列表赋给缓存列表
	 */
	public static void addAll(WFILELISTITEM[] items) {
		// A null or empty array leaves the cache unchanged; a non-empty one replaces it entirely.
		if (items == null || items.length <= 0) {
			return;
		}
		
		docList.clear();
		docList.addAll(Arrays.asList(items));
		sort();
	}
	
	/**
	 * 清空所有在线文档项
	 */
	public static void clearAll() {
		docList.clear();
	}
	
	/**
	 * 删除指定guid的文档项
	 */
	public static void del(String guid) {
		if (TextUtils.isEmpty(guid)) {
			return;
		}
		
		// Removing inside the for-each works only because break exits before the iterator advances
		// again.
		for (WFILELISTITEM temp : docList) {
			if (temp.guidFile.equals(guid)) {
				docList.remove(temp);
				break;
			}
		}
	}
	
	/**
	 * 获取父项guid为指定值的在线文档项列表
	 */
	public static ArrayList<WFILELISTITEM> getCurDocList(String guid) {
		// An empty guid gives null, not an empty list.
		if (TextUtils.isEmpty(guid)) {
			return null;
		}
		
		curDocList.clear();
		for (WFILELISTITEM temp : docList) {
			// guid.equals(...) keeps an item with a null guidParent from throwing here.
			if (guid.equals(temp.guidParent)) {
				curDocList.add(temp);
			}
		}
		
		return curDocList;
	}
	
	/**
	 * 获取根guid
     */
	public static String getRootDirGuid() {
		// Returns the guidFile of the first item of root-folder type whose parent is
		// ROOT_DIR_PARENT_GUID, or null when none is cached.
		for (WFILELISTITEM temp : docList) {
			if (temp.guidParent.equals(ROOT_DIR_PARENT_GUID) &&
					(temp.wFileType == DocManager.FILE_TYPE_ROOT_DIR)) {
				return temp.guidFile;
			}
		}
		
		return null;
	}

	/**
	 * 获取存储在缓存列表的文档列表
	 */
	public static ArrayList<WFILELISTITEM> getTotalFileList() {
		return docList;
	}
	
	/**
	 * 获取指定ID在缓存列表中的文档项
	 */
	public static WFILELISTITEM getWFilelistItem(String guid) {
		for (WFILELISTITEM temp : docList) {
			if (temp.guidFile.equals(guid)) {
				return temp;
			}
		}

		return null;
	}

	private static boolean isSpecialChar(String str) {
		// Pattern.matches requires the whole string to match, and callers pass a single character:
		// "#" gives true, while "a" or "文" give false because they are alphanumeric or outside
		// \x21-\x7e.
		return Pattern.matches(REGEX_SPECIAL_CHAR, str);
	}

	/**
	 * 移动目录，修改其父项guid
	 */
	public static void moveDir(String guidSrc, String guidDest, long wFileType) {
		// Only FILE_TYPE_DIR items move. No re-sort follows, since the order does not depend on
		// the parent.
		if (wFileType != FILE_TYPE_DIR
				|| TextUtils.isEmpty(guidSrc)
				|| TextUtils.isEmpty(guidDest)) {
			return;
		}

		for (WFILELISTITEM temp : docList) {
			if (temp.guidFile.equals(guidSrc)) {
				temp.guidParent = guidDest;
				break;
			}
		}
	}

	/**
	 * 重命名目录，找到后重新排序
	 */
	public static void rename(String guidSrc, String wszFileName, long wFileType) {
		// As in moveDir, only FILE_TYPE_DIR items are renamed. The sort runs only when the guid is
		// found.
		if (wFileType != FILE_TYPE_DIR
				|| TextUtils.isEmpty(guidSrc)
				|| TextUtils.isEmpty(wszFileName)) {
			return;
		}

		for (WFILELISTITEM temp : docList) {
			if (temp.guidFile.equals(guidSrc)) {
				temp.wszFileDisplayName = wszFileName;
				sort();
				break;
			}
		}
	}

	/**
	 * 按文档名升序排序，文件夹优先于文件
	 */
	private static void sort() {
		// Each sort builds a new comparator with its own Chinese-locale Collator.
		Collections.sort(docList, new Comparator<WFILELISTITEM>() {

			Collator collator = Collator.getInstance(Locale.CHINA);
			
			@Override
			public int compare(WFILELISTITEM lhs, WFILELISTITEM rhs) {
				// ret starts at -1 and is returned directly when only lhs is a folder, or when
				// only rhs starts with punctuation. For "abc" against "_x" the result is -1, so
				// "abc" comes first.
				int ret = -1;
				if (lhs.wFileType == FILE_TYPE_DIR && rhs.wFileType != FILE_TYPE_DIR) {
					return ret;
				} else if (lhs.wFileType != FILE_TYPE_DIR && rhs.wFileType == FILE_TYPE_DIR) {
					ret = 1;
				} else {
					// substring(0, 1) needs a non-empty display name on both items.
					boolean bLhsSpecialChar = isSpecialChar(lhs.wszFileDisplayName.substring(0, 1));
					boolean bRhsSpecialChar = isSpecialChar(rhs.wszFileDisplayName.substring(0, 1));
					if (bLhsSpecialChar && !bRhsSpecialChar) {
						ret = 1;
					} else if (!bLhsSpecialChar && bRhsSpecialChar) {
						return ret;
					} else {
						// 全部转换成小写后比较
						ret = collator.getCollationKey(lhs.wszFileDisplayName.toLowerCase())
								.compareTo(collator.getCollationKey(rhs.wszFileDisplayName.toLowerCase()));
					}
				}

				return ret;
			}
		});
	}

}
