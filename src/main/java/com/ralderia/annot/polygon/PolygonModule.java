/*
 * Plugs polygon annotation support into the reader. loadModule builds one shared PolygonHelper,
 * three tools and two handlers ("Polygon", which uses the polygon and cloud tools, and
 * "PolyLine"). It then registers them with the annotation manager, adds a more-bar item for each
 * tool, and subscribes a page-change and an activity listener. unloadModule reverses these
 * registrations. The listeners forward page changes, options-menu preparation, key presses and
 * configuration changes to the tools, and language changes to the handlers.
 */
package com.ralderia.annot.polygon;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.propertybar.more.MoreItemCallback;

public class PolygonModule implements AppModule {
	protected AppContext app;
	protected ReaderManager reader;
	protected PolygonHelper renderer;
	protected PolygonTool polygonTool;
	protected PolygonCloudTool cloudTool;
	protected PolyLineTool polyLineTool;
	protected PolygonAnnotHandler polygonHandler;
	protected PolygonAnnotHandler polyLineHandler;

	@Override
	public String getName() {
		return "PolygonModule";
	}

	@Override
	public boolean loadModule() {
		app = AppContext.getInstance();
		// The reader must be fetched first, because every registration below goes through it.
		reader = app.getReaderManager();

		// A single helper is shared by all three tools and both handlers.
		renderer = new PolygonHelper();
		polygonTool = new PolygonTool(renderer);
		cloudTool = new PolygonCloudTool(renderer);
		polyLineTool = new PolyLineTool(renderer);
		polygonHandler = new PolygonAnnotHandler("Polygon", polygonTool, cloudTool, renderer);
		polyLineHandler = new PolygonAnnotHandler("PolyLine", polyLineTool, renderer);

		reader.getAnnotManager().registerToolHandler(polygonTool);
		reader.getAnnotManager().registerToolHandler(cloudTool);
		reader.getAnnotManager().registerToolHandler(polyLineTool);
		reader.getAnnotManager().registerAnnotHandler(polygonHandler);
		reader.getAnnotManager().registerAnnotHandler(polyLineHandler);
		reader.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(polygonTool, 7));
		reader.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(cloudTool, 8));
		reader.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(polyLineTool, 9));
		reader.registerPageChangeListener(pageChangeListener);
		reader.registerActivityListener(optionsListener);
		// Each tool's state is reset only after everything is registered.
		polygonTool.resetState();
		cloudTool.resetState();
		polyLineTool.resetState();
		return true;
	}

	@Override
	public boolean unloadModule() {
		reader.getAnnotManager().unregisterToolHandler(polygonTool);
		reader.getAnnotManager().unregisterToolHandler(cloudTool);
		reader.getAnnotManager().unregisterToolHandler(polyLineTool);
		reader.getAnnotManager().unregisterAnnotHandler(polygonHandler);
		reader.getAnnotManager().unregisterAnnotHandler(polyLineHandler);
		reader.unregisterPageChangeListener(pageChangeListener);
		reader.unregisterActivityListener(optionsListener);
		// Calls prepare on each tool after unregistering it.
		polygonTool.prepare();
		cloudTool.prepare();
		polyLineTool.prepare();
		return true;
	}

	PageChangeListener pageChangeListener = new PageChangeListener() {

		@Override
		public void onPageChanged(final int oldPageIndex, final int newPageIndex) {
			polygonTool.onPageChanged(oldPageIndex, newPageIndex);
			cloudTool.onPageChanged(oldPageIndex, newPageIndex);
			polyLineTool.onPageChanged(oldPageIndex, newPageIndex);
		}
	};

	ActivityAdapter optionsListener = new ActivityAdapter() {
		@Override
		public boolean onPrepareOptionsMenu(final Activity activity) {
			// The && chain short-circuits, so a false result from polygonTool skips the other two
			// tools.
			return polygonTool.onPrepareOptionsMenu() && cloudTool.onPrepareOptionsMenu() && polyLineTool.onPrepareOptionsMenu();
		}

		@Override
		public void onLanguageChanged(final Activity activity) {
			// Rebuilds both handlers' menu action lists when the language changes.
			polygonHandler.refreshActions();
			polyLineHandler.refreshActions();
		}

		@Override
		public boolean onKeyDown(final Activity activity, final int keyCode, final KeyEvent event) {
			// The first tool or handler that consumes the key wins, checked in this order: the
			// three tools, then the two handlers.
			if (polygonTool.onKeyDown(keyCode, event)) return true;
			if (cloudTool.onKeyDown(keyCode, event)) return true;
			if (polyLineTool.onKeyDown(keyCode, event)) return true;
			if (polygonHandler.onKeyDown(keyCode, event)) return true;
			if (polyLineHandler.onKeyDown(keyCode, event)) return true;
			return false;
		}

		@Override
		public void onConfigurationChanged(final Activity activity, final Configuration newConfig) {
			// Only the tools are told of configuration changes; the handlers are not.
			polygonTool.onConfigurationChanged(newConfig);
			cloudTool.onConfigurationChanged(newConfig);
			polyLineTool.onConfigurationChanged(newConfig);
		}
	};

}
