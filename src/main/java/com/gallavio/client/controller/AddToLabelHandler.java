/*
 * Adds media items to user labels, either by opening a label picker screen or directly for a known
 * or new label. The picker path runs on a HandlePromptLabelPickerThread. It may show a cancellable
 * progress dialog, diverts selections holding local items to an upload reschedule, and takes the
 * largest local-only file size. When that size is nonzero, the picker launch goes through the
 * bandwidth saver before reaching promptLabelPickerForItems. The direct path builds a Runnable
 * that starts the upload-and-label trigger and shows a toast, and it reports a monitor event.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.ItemUploadRescheduler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AddToLabelHandler {
	/**
	 * Passed to showScreenForResult so the result of the picker screen can be matched to this
	 * request.
	 */
	public static final int PICK_LABEL_REQUEST_CODE = 123;
	private static final String TAG_LOG = AddToLabelHandler.class.getSimpleName();
	/**
	 * Only selections strictly above this count get a progress dialog or a background thread;
	 * exactly 100 items still run inline.
	 */
	private final static int PROGRESS_DIALOG_MIN_SIZE = 100;
	private final RefreshablePlugin refreshablePlugin;
	private final Localization localization;
	private final DisplayManager displayManager;
	private final BandwidthSaverController bandwidthSaverController;
	private final UploadAndAddToLabelTrigger uploadAndAddToLabelTrigger;
    private final Labels labels;
    public AddToLabelHandler(RefreshablePlugin refreshablePlugin, Controller controller) {
		super();
		this.refreshablePlugin = refreshablePlugin;
		localization = controller.getLocalization();
		displayManager = controller.getDisplayManager();
		bandwidthSaverController = controller.getBandwidthSaverController();
		uploadAndAddToLabelTrigger = new UploadAndAddToLabelTrigger(controller);
        labels = controller.getLabels();
	}

	/**
	 * Delegates with an empty default album name; the Screen overload below does the same.
	 */
	public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Widget fromWidget, long excludedLabelId) {
		handlePromptLabelPickerForItems(itemsIds, fromWidget, "", excludedLabelId);
	}

	public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Screen fromScreen, long excludedLabelId) {
		handlePromptLabelPickerForItems(itemsIds, fromScreen, "", excludedLabelId);
	}

	/**
	 * Returns at once, because the picker preparation, including the metadata scan, runs on its
	 * own thread.
	 */
	public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Widget fromWidget, String defaultAlbumName, long excludedLabelId) {
		HandlePromptLabelPickerThread thread = new HandlePromptLabelPickerThread(itemsIds, fromWidget, defaultAlbumName, excludedLabelId);
		thread.start();
	}

	public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Screen fromScreen, String defaultAlbumName, long excludedLabelId) {
		HandlePromptLabelPickerThread thread = new HandlePromptLabelPickerThread(itemsIds, fromScreen, defaultAlbumName, excludedLabelId);
		thread.start();
	}
	
	public void AddToLabelWithoutPicker(Vector<Long> itemsIds, Label labelToBeAdded, boolean onlyOverWifi, Screen fromScreen) {
		// An id of -1 marks a label that does not exist yet
		if (labelToBeAdded.getId() == -1L) {
			handleAddItemsToNewLabel(itemsIds, labelToBeAdded.getName(), onlyOverWifi, fromScreen);
		} else {
			handleAddItemsToLabel(itemsIds, labelToBeAdded, onlyOverWifi, fromScreen);
		}
	}
	
	public void createNewLabelWithItems(List<Long> itemsLuids, String albumName,  boolean onlyOverWifi, Screen fromScreen) {
		// Copies the list into a Vector because the label handlers take Vector arguments.
		final Vector<Long> itemsIds = new Vector<Long>(itemsLuids);
		handleAddItemsToNewLabel(itemsIds, albumName, onlyOverWifi, fromScreen);
	}


	/**
	 * If every item is already a member of the label, nothing is started and the toast says so.
	 * Otherwise the trigger starts, and the toast key depends on whether the label has been
	 * shared. The toast is shown only when fromScreen is non-null.
	 */
	private void handleAddItemsToLabel(final Vector<Long> itemsIds, final Label label, final boolean onlyOverWifi, final Screen fromScreen) {
		
		//this thread will be responsible for the work
		Thread t = new Thread(new Runnable(){
			public void run() {
				String pickerMessageKey;
				if(allItemsBelongToLabel(itemsIds, label)){
					pickerMessageKey = "add_to_label_failed_toast_already_added";
				}else{
					uploadAndAddToLabelTrigger.start(itemsIds, label, onlyOverWifi, refreshablePlugin);
					if(label.haveBeenShared()){
						pickerMessageKey = "add_to_shared_label_adding_toast";
					}
					else{
						pickerMessageKey = "add_to_label_adding_toast";	
					}
						
				}
				
				if (fromScreen != null){
					// The count lets the localized text pick a form for the number of items, and
					// the ${LABEL_NAME} placeholder is then replaced with the label name.
					String message = localization.getLanguageWithNumber(pickerMessageKey, refreshablePlugin.getTag(), itemsIds.size());
					message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
					displayManager.showMessage(fromScreen, message);
				}
				
			}});
		
		// The monitor event is reported before the work runs, even when all items turn out to be
		// in the label already; for large selections it can race the background thread.
		reportLabel(localization.getLanguage("monitor_tag_source_label_add"), Labels.getLabelTypeFromMediaTypes(refreshablePlugin.getSapiMediaTypes()));
		if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
			// Large selections are handled in a separate thread
			t.start();
		} else {
			// run() executes the Runnable on the caller's thread; the Thread object is never
			// started in this branch.
			t.run();
		}
	}

	/**
	 * The new label is created with id -1, the same marker that AddToLabelWithoutPicker checks for
	 * a label that does not exist yet.
	 */
	private void handleAddItemsToNewLabel(final Vector<Long> itemsIds, final String newLabelName,  final boolean onlyOverWifi, final Screen fromScreen) {
		final String labelType;
		// If no label type maps from the plugin's media types this is null, and the new label
		// keeps its default type.
		final String sourceLabelType = Labels.getLabelTypeFromMediaTypes(refreshablePlugin.getSapiMediaTypes());
		labelType = sourceLabelType;

		Thread t = new Thread(new Runnable(){
			public void run() {
				Label newLabel = new Label(-1L, newLabelName);
				if (labelType != null) {
					newLabel.setLabelType(labelType);
				}
				uploadAndAddToLabelTrigger.start(itemsIds, newLabel, onlyOverWifi, refreshablePlugin);
				if (fromScreen != null){
					String message = localization.getLanguageWithNumber("add_to_label_adding_toast", refreshablePlugin.getTag(), itemsIds.size());
					message = StringUtil.replaceAll(message, "${LABEL_NAME}", newLabelName);
					displayManager.showMessage(fromScreen, message);
				}
				
			}});
		reportLabel(localization.getLanguage("monitor_tag_source_label_create"), sourceLabelType);
		if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
			// Large selections are handled in a separate thread
			t.start();
		} else {
			t.run();
		}
	}
	
	/**
	 * Sends only when the monitor framework is enabled and the user has allowed it; the
	 * localization comes from the Controller singleton, not from the field.
	 */
	private void reportLabel(final String action, final String sourceLabelType) {
		Controller controller = Controller.getInstance();
		Localization localization = controller.getLocalization();

		if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
			final String monitorActionItem = localization.getLanguageWithSource("monitor_tag_source_label", sourceLabelType);
			final HashMap<String, String> monitorParameters = new HashMap<String, String>();
			monitorParameters.put(MonitorReporterUtils.Extra.ACTION.toString(),action);
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "Monitor enabled: " + monitorActionItem +", parameters: " + monitorParameters.toString() );
			}
			Controller.getInstance().getMonitor().sendEvent(monitorActionItem, monitorParameters);
		}
	}
	
	private class HandlePromptLabelPickerThread extends Thread {
		/**
		 * volatile because the dialog's cancel callback sets it on another thread while this
		 * thread reads it.
		 */
		private volatile boolean actionCancelled = false;
		private Vector<Long> itemsIds; 
		private Screen screen;
		private Widget widget;
		private String defaultAlbumName;
		/**
		 * The -1 default is always overwritten by the constructors.
		 */
		private long excludedLabelId =-1;
		
		HandlePromptLabelPickerThread(Vector<Long> itemsIds, Screen fromScreen, String defaultAlbumName, long excludedLabelId) {
			this.itemsIds = itemsIds;
			this.screen = fromScreen;
			this.defaultAlbumName = defaultAlbumName;
			this.excludedLabelId = excludedLabelId;
		}
	
		HandlePromptLabelPickerThread(Vector<Long> itemsIds, Widget fromWidget, String defaultAlbumName, long excludedLabelId) {
			// Dialogs use the widget's containing screen, while the widget itself is kept so it
			// can receive the picker result.
			this(itemsIds, (Screen)fromWidget.getContainerUiScreen(), defaultAlbumName, excludedLabelId);
			this.widget = fromWidget;
		}
	
		public void run() {
			// This whole operation might be long so we show a progress
			// dialog to the user.
			// There is also the possibility that the bandwidth saver
			// dialog will be shown so we need to show the progress
			// dialog before doing the actual bandwidth saver work.
	
			// If the number of files is small, we don't show the progress dialog
			int progressDialogId = -1;
			// progressDialogId stays -1 when no dialog is shown, which is why later dismissals
			// check for a value >= 0.
			if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
				progressDialogId = displayManager.showProgressDialog(screen,
						localization.getLanguage("message_please_wait"), new Runnable() {
							public void run() {
								// The user cancelled the progress dialog.
								actionCancelled = true;
							}
						});
			}
	
			// ---- Here we should handle local items ----
			ItemUploadRescheduler itemUploadRescheduler = new ItemUploadRescheduler(Controller.getInstance());
			// When any selected item is local, the user is warned, the uploads are rescheduled,
			// the dialog is closed, and the picker is never opened.
			if (itemUploadRescheduler.hasLocalItems(itemsIds, refreshablePlugin)) {
				// The user selected a local items to be added. Warn the user and
				// reschedule the local items upload.
				String message = localization.getLanguage("add_to_album_some_items_are_local");
				displayManager.showMessage(message);
				itemUploadRescheduler.rescheduleLocalItemUpload(itemsIds, refreshablePlugin);
				if (progressDialogId >= 0) {
					displayManager.dismissProgressDialog(screen, progressDialogId);
				}
				return;
			}
	
			Table metadataTable = refreshablePlugin.getMetadataTable();
			final long maxSize = getMaxFileSizeToBeUploaded(itemsIds, metadataTable);
	
			// Cancellation is checked only once, after the size scan, so the local-item check and
			// the scan always run to completion.
			if (actionCancelled) {
				// If the user cancelled, exit now.
				return;
			}
			if (progressDialogId >= 0) {
				// From now on, the user might be asked for a choice so
				// we need to remove the progress dialog.
				displayManager.dismissProgressDialog(screen, progressDialogId);
			}
	
			//we execute the task when bandwidth saver allows the sync.
			if (maxSize > 0) {
				// The bandwidth saver calls run with its wifi decision, and uses
				// transfersItemsBiggerThan to compare the largest pending local file against its
				// size limits.
				BandwidthSaverController.ContinueTask taskToRun = new BandwidthSaverController.ContinueTask() {
					public void run(boolean onlyOverWifi) {
						// Open the label picker.
						promptLabelPickerForItems(itemsIds, screen, widget, "", excludedLabelId, onlyOverWifi);
	
					}
	
					public boolean transfersItemsBiggerThan(long bytesSize) {
						return (maxSize > bytesSize);
					}
				};
	
				
				bandwidthSaverController.performTaskUnderBandwidthSaverControl(
						screen, taskToRun, false, true, false);
	
			} else {
				// maxSize of 0 means no local-only item needs uploading, so the picker opens
				// directly with forced set to false.
				promptLabelPickerForItems(itemsIds, screen, widget, defaultAlbumName, excludedLabelId, false);
			}
		}
	}
			
	/**
	 * Item ids travel to the picker as strings. The widget is the result target when present, and
	 * the screen otherwise.
	 */
	private void promptLabelPickerForItems(Vector<Long> itemsIds, Screen screen,
			Widget widget, String defaultAlbumName, long excludedLabelId, boolean forced) {
		
		Map<String, Object> inParams = new HashMap<String, Object>();
		inParams.put("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePlugin.getId());
		inParams.put("PARAM_DEFAULT_ALBUM_NAME", defaultAlbumName);
		inParams.put("EXTRA_EXCLUDED_LABEL_ID", excludedLabelId);

		List<String> itemIdsString = new ArrayList<String>();
		for (Long itemId : itemsIds) {
			itemIdsString.add(String.valueOf(itemId));
		}
		inParams.put("PARAM_ITEMS_TO_ADD", itemIdsString);
		inParams.put("PARAM_BWS_FORCED", forced);

		
		if(widget == null){
			displayManager.showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, inParams, PICK_LABEL_REQUEST_CODE, screen);
		}
		else{
			displayManager.showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, inParams, PICK_LABEL_REQUEST_CODE, widget);	
		}
	}

	/**
	 * Returns the largest size among local-only items and ignores the rest. For example,
	 * local-only files of 2 MB and 5 MB plus a 9 MB item that is not local-only give 5 MB. An
	 * empty list, or one with no local-only items, gives 0.
	 */
	private long getMaxFileSizeToBeUploaded(Vector<Long> itemsIds,
			Table metadataTable) {
		Tuple tuple;
		long maxSize = 0;
		for (Long luid : itemsIds) {
			tuple = MediaMetadataUtils.retrieveItemTuple(luid, metadataTable);
			if (MediaMetadataUtils.isLocalOnlyItem(tuple)) {
				long fileSize = tuple.getLongField(tuple
						.getColIndexOrThrow("size"));
				if (fileSize > maxSize) {
					maxSize = fileSize;
				}
			}
		}
		return maxSize;
	}
			
	protected NetworkTaskExecutor getNetworkTaskExecutor() {
		Controller controller = Controller.getInstance();
		return controller.getNetworkTaskExecutor();
	}
	
	//checks whether all items of itemsIds are labelled by label
	public boolean allItemsBelongToLabel(Vector<Long> itemsIds, Label label){
		Table membershipTable = labels.getLabelsMemberShipTable();
		try {
			membershipTable.open();
			
			int itemGuidIndex = membershipTable.getColIndexOrThrow("item_guid");
			int labelIdIndex = membershipTable.getColIndexOrThrow("label_id");
			QueryResult queryResult = null;
			
			for (String guid : MediaMetadataUtils.getGuidsFromLuids(itemsIds,refreshablePlugin.getMetadataTable())) {
				QueryFilter queryFilter = membershipTable.createQueryFilter();
				queryFilter.addValueFilter(itemGuidIndex, true, 0, guid);
				queryFilter.addValueFilter(labelIdIndex, true, 0, label.getId());
				
				try {
					queryResult = membershipTable.query(queryFilter);
					if(!queryResult.hasMoreElements()){
						return false;
					}
				} finally{
					queryResult.close();
				}
			}
		} catch (Exception e) {
			Log.error(TAG_LOG, "Failed to check items label membership", e);
			return false;
		} finally {
			try {
				membershipTable.close();
			} catch (Exception e2) {
				// We tried
			}
		}
		
		return true;
	}
}
