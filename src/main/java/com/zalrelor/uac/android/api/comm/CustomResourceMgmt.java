/*
 * Looks up strings, layouts and images by name, either from the app's packaged resources or, when
 * AdvertConstant.ISFROMASSET is set, from files in the assets folder. One shared instance is built
 * from the first Context passed to getInstance and holds the Resources, package name and inflater.
 * The nested AssetsUtil singleton reads the asset files, and its StateListDrawableBuilder turns
 * those files into pressed/normal button images. Each lookup checks the flag on every call, so
 * both modes use the same key names.
 */
package com.zalrelor.uac.android.api.comm;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

public class CustomResourceMgmt {
	
	public static boolean ISENGLISH = false;
	private Context mContext = null;
	private AssetsUtil mAssetsUtil = null;

	private Resources mResources = null;
	private String packageName = "";
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Double-checked singleton: volatile makes the instance built inside the lock visible to
	 * threads that skip the lock.
	 */
	protected static volatile CustomResourceMgmt myResouceMgmt = null;

	/**
	 * Only the first call's context is used; any context passed on a later call is ignored.
	 */
	public static CustomResourceMgmt getInstance(Context context) {
		if (null == myResouceMgmt) {
			synchronized (CustomResourceMgmt.class) {
				if (null == myResouceMgmt) {
					myResouceMgmt = new CustomResourceMgmt(context);
				}
			}
		}
		return myResouceMgmt;
	}

	private CustomResourceMgmt(Context context) {

		this.mContext = context;
		mAssetsUtil = AssetsUtil.getInstance(mContext);
		mResources = mContext.getResources();
		packageName = mContext.getApplicationInfo().packageName;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	/**
	 * 根据key获取strings.xml里的文字
	 * 
	 * @param resouceKey
	 * @return
	 */
	public String getString(String resouceKey) {
		// In asset mode the key itself is returned as the text. In resource mode, getIdentifier
		// yields 0 for an unknown key, and getString(0) then throws Resources.NotFoundException.
		String resouce = resouceKey;
		if (AdvertConstant.ISFROMASSET) {
		} else {
			int resouceId = mResources.getIdentifier(resouceKey, "string",
					packageName);
			resouce = mResources.getString(resouceId);
		}
		return resouce;
	}

	/**
	 * 获取制定的layout布局
	 * 
	 * @param resouceKey
	 * @return
	 */
	public View getLayout(String resouceKey) {
		View view = null;
		if (AdvertConstant.ISFROMASSET) {
			// The asset path is built from the key, so key "login" becomes "layout/login.xml",
			// which AssetsUtil.getLayout then prefixes with "assets/".
			view = mAssetsUtil.getLayout("layout/" + resouceKey + ".xml", null);
		} else {
			int resouceId = mResources.getIdentifier(resouceKey, "layout",
					packageName);
			view = mLayoutInflater.inflate(resouceId, null);
		}
		return view;
	}

	/**
	 * 获取制定的图片
	 * 
	 * @param resouceKey
	 * @param is9Png
	 *            true:".9.png"; false:".png"
	 * @return
	 */
	public Drawable getDrawable(String resouceKey, boolean is9Png) {
		// Uses 480 as the default density, which is written into the TypedValue used to decode the
		// asset image.
		return getDrawable(resouceKey, is9Png, 480);
	}

	public Drawable getDrawable(String resouceKey, boolean is9Png, int density) {

		Drawable drawable = null;
		// Nine-patch files keep ".9" before the extension: key "btn" gives "btn.9.png" when is9Png
		// is true and "btn.png" when false. The resource branch uses neither this suffix nor the
		// density.
		String extName = (is9Png ? ".9" : "") + ".png";
		if (AdvertConstant.ISFROMASSET) {
			drawable = mAssetsUtil.getDrawable("drawable/" + resouceKey
					+ extName, density);
		} else {
			int resouceId = mResources.getIdentifier(resouceKey, "drawable",
					packageName);
			drawable = mResources.getDrawable(resouceId);
		}
		return drawable;
	}

	/**
	 * 获取Button的状态
	 * 
	 * @param origin
	 * @param press
	 * @param is9Png
	 */
	public Drawable getStatusDrawable(String origin, String press,
			boolean is9Png) {
		String extName = (is9Png ? ".9" : "") + ".png";
		StateListDrawable mStateListDrawable = null;
		if (AdvertConstant.ISFROMASSET) {
			mStateListDrawable = new AssetsUtil.StateListDrawableBuilder(mContext,
					"drawable/" + origin + extName).setPressDrawable(
					"drawable/" + press + extName).create();
		} else {
			int originId = mResources.getIdentifier(origin, "drawable",
					packageName);
			int pressId = mResources.getIdentifier(press, "drawable",
					packageName);
			mStateListDrawable = new StateListDrawable();
			// StateListDrawable picks the first matching entry. The empty state set matches every
			// state, so it must be added after the pressed-and-enabled entry.
			mStateListDrawable.addState(new int[] {
					android.R.attr.state_pressed, android.R.attr.state_enabled },
					mResources.getDrawable(pressId));
			mStateListDrawable.addState(new int[] {}, mResources
					.getDrawable(originId));
		}
		return mStateListDrawable;

	}

	public ColorStateList createSelector(String pressedClr, String normalClr) {

		// ColorStateList also returns the first matching entry, so pressed wins: a pressed,
		// unselected view gets pressedClr. Color.parseColor throws IllegalArgumentException for a
		// string it cannot parse.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { -android.R.attr.state_selected }, };
		int pressedClrId = Color.parseColor(pressedClr);
		int normalClrId = Color.parseColor(normalClr);
		int[] colors = new int[] { pressedClrId, normalClrId };
		return new ColorStateList(states, colors);
	}

	

	/**
	 * Reads drawables and layouts straight from asset files. Each failure is logged and comes back
	 * as null instead of an exception.
	 */
	static class AssetsUtil {
		private static AssetsUtil mAssetsUtil = null;
		private static final String LOG_TAG = CustomResourceMgmt.class
				.getSimpleName();
		Context mContext;
		Resources mResouces;
		AssetManager mAssetManager;

		private AssetsUtil(Context context) {
			this.mContext = context;
			this.mResouces = mContext.getResources();
			mAssetManager = mResouces.getAssets();
		}

		/**
		 * Uses the same first-context-wins singleton as the outer class, and
		 * StateListDrawableBuilder shares this instance.
		 */
		public static AssetsUtil getInstance(Context context) {
			if (mAssetsUtil != null) {
				return mAssetsUtil;
			} else {
				synchronized (AssetsUtil.class) {
					if (mAssetsUtil == null) {
						mAssetsUtil = new AssetsUtil(context);
					}
				}
				return mAssetsUtil;
			}
		}

		public Drawable getDrawable(String fileName) {
			return getDrawable(fileName, 480);
		}

		public Drawable getDrawable(String fileName, int density) {
			Drawable drawable = null;
			InputStream in = null;
			try {
				in = this.mAssetManager.open(fileName);
				TypedValue typedValue = new TypedValue();
				// TypedValue.density tells the decoder which density the file was made for, so the
				// bitmap is scaled against the device density.
				typedValue.density = density;
				drawable = Drawable.createFromResourceStream(
						this.mResouces, typedValue, in, null);
			} catch (Exception e) {
				// Any failure, such as a missing file, is logged and null is returned. The stream
				// is still closed in finally, and errors from close are ignored.
				Log.e(LOG_TAG, "", e);
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (Exception e) {
					}
			}
			return drawable;
		}

		public View getLayout(String fileName, ViewGroup root) {
			View view = null;
			XmlResourceParser parser = null;
			try {
				// openXmlResourceParser takes a path inside the APK, so the "assets/" prefix is
				// needed: "layout/login.xml" opens "assets/layout/login.xml".
				parser = this.mAssetManager.openXmlResourceParser("assets/"
						+ fileName);
				// The outer getLayout passes a null root, so the inflated view comes back without
				// being attached to any parent.
				view = LayoutInflater.from(this.mContext).inflate(parser, root);
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			} finally {
				if (parser != null)
					try {
						parser.close();
					} catch (Exception e) {
					}
			}
			return view;
		}

		/**
		 * Collects the optional state images first and appends the normal image in create(), so
		 * each setter must be called before create().
		 */
		public static class StateListDrawableBuilder {
			StateListDrawable mStateListDrawable = new StateListDrawable();
			AssetsUtil mAssetsUtil;
			Drawable normalDrawable;

			public StateListDrawableBuilder(Context context, String fileName) {
				mAssetsUtil = AssetsUtil.getInstance(context);
				normalDrawable = mAssetsUtil.getDrawable(fileName);
			}

			public StateListDrawableBuilder setPressDrawable(String fileName) {
				mStateListDrawable.addState(new int[] {
						android.R.attr.state_pressed,
						android.R.attr.state_enabled }, mAssetsUtil
						.getDrawable(fileName));
				return this;
			}

			public StateListDrawableBuilder setActivateDrawable(String fileName) {
				mStateListDrawable.addState(new int[] {
						android.R.attr.state_activated,
						android.R.attr.state_enabled }, mAssetsUtil
						.getDrawable(fileName));
				return this;
			}

			public StateListDrawableBuilder setSelectDrawable(String fileName) {
				mStateListDrawable.addState(new int[] {
						android.R.attr.state_selected,
						android.R.attr.state_enabled }, mAssetsUtil
						.getDrawable(fileName));
				return this;
			}

			/**
			 * The empty state set matches any state, so it goes last; this lets the press,
			 * activate and select entries added earlier take priority.
			 */
			public StateListDrawable create() {
				mStateListDrawable.addState(new int[] {}, normalDrawable);
				return mStateListDrawable;
			}

		}

	}
}
