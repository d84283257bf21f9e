/*
 * Home screen that shows one module's items in a grid and dispatches a tapped item by the type of
 * its action. A Class starts that activity for a result, an Intent is started as is, and any other
 * action picks the about or help view. Subclasses choose the module by overriding setGridAdapter.
 * Icon bitmaps are recycled on destroy and before a skin change. createAppShortcut builds an item
 * that launches an installed package's first activity.
 */
package com.dorrito.ecall.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrito.ecall.common.AppContext;
import com.dorrito.ecall.common.data.GridItem;
import com.dorrito.ecall.common.data.Module;
import com.dorrito.ecall.logic.handler.LogicFacade;
import com.dorrito.ecall.ui.adapter.GridAdapter;
import com.dorrito.hyt.R;

import java.util.List;

public class GridHome extends SuperEcallActivity {
	/**
	 * Filled by setGridAdapter and read by recycle to free the icon bitmaps.
	 */
	protected List<GridItem> items;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomTitleContentView(R.layout.home);
        initComp();
    }
    
    @Override
    protected void initComp() {
    	GridView gv = (GridView) findViewById(R.id.gridlist);
    	setGridAdapter(gv);
    	gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				GridItem gi = (GridItem) parent.getItemAtPosition(position);
				Object act = gi.getAction();
				
				if (act instanceof Class<?>) {
					Intent intent = new Intent(GridHome.this, (Class<?>)act);
					// The idx extra is the 1-based position as a string, so the third cell sends
					// "3".
					startActivityForResult(intent.putExtra("title", gi.getTitle())
												 .putExtra("idx", String.valueOf(position+1)), 0);
				}else if (act instanceof Intent) {
					startActivity((Intent)act);
				} else {
					// Any action that is neither a Class nor an Intent is cast to Integer. The
					// about resource id shows about, and every other value shows help.
					if ((Integer) act == R.string.about) {
						showAbout();
					} else {
						showHelp();
					}
				}
			}
		});
    }
    
    /**
     * Subclasses override this to pick the module. It must assign items so that recycle can reach
     * the icons.
     */
    protected void setGridAdapter(GridView gv) {
    	items = GridItem.Inner.getInternal(Module.desk);
		gv.setAdapter(new GridAdapter(items));
	}
    
	public GridItem createAppShortcut (String packagename){
		PackageManager pm = AppContext.current.getPackageManager();
		PackageInfo ap;
		try {
			// GET_ACTIVITIES is needed to fill ap.activities. A package that is not installed
			// yields null instead of an item.
			ap = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		// The label, icon and launch component all come from the first declared activity.
		String name = ap.activities[0].loadLabel(pm).toString();
		Drawable icon = ap.activities[0].loadIcon(pm);
		Intent intent = new Intent (Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = new ComponentName(ap.packageName, ap.activities[0].name);
		intent.setComponent(cn);
		
		GridItem gi = new GridItem(LogicFacade.clipBitmap(this, ((BitmapDrawable)icon).getBitmap(),1, 0), name);
		gi.setAction(intent);
		return gi;
	}
    /**
     * Holds the icon and title views of one grid cell.
     */
    public static class ViewHolder{
    	public ImageView icon;
    	public TextView title;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycle();
	}
	/**
	 * Does nothing on null or empty items. It skips bitmaps that are already recycled, so calling
	 * it on a skin change and again on destroy is harmless.
	 */
	private void recycle(){
		if (items != null && items.size() != 0) {
			for (GridItem gi : items) {
				if (gi.getIcon() != null && !gi.getIcon().isRecycled()) {
					Log.i("ecall", gi.getTitle() +"'s cycled");
					gi.getIcon().recycle();
				}
			}
		}
	}
	
	/**
	 * The current icons are freed before the superclass applies the new skin.
	 */
	protected void onSkinChanged() {
		recycle();
		super.onSkinChanged();
	}
	
}
