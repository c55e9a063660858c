/*
 * Adapts an Android Cursor of media rows to Playback, treating each row as one track whose id
 * comes from the "id" column if present, otherwise "_id". The constructor leaves the cursor on a
 * row and records that row as the start position. getItemAt and getItemLocations both move this
 * one cursor, and getItemLocations puts it back afterwards. release closes the cursor.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.refreshable.RefreshablePlugin;

public class CursorPlayback extends Playback {
	
	private final Cursor playbackCursor;
	private String idColumnName;
	private RefreshablePlugin refreshablePlugin;
	 
	public CursorPlayback(Cursor playbackCursor, RefreshablePlugin refreshablePlugin) {
		this.refreshablePlugin = refreshablePlugin;

		// Determine id column name		
		if(playbackCursor.getColumnIndex("id") != -1) {
			this.idColumnName = "id";
		} else {
			this.idColumnName = "_id";
		}
		this.playbackCursor = playbackCursor;

		// Init position
		if(playbackCursor.isBeforeFirst() || playbackCursor.isAfterLast()) {
			playbackCursor.moveToFirst();
			position = new Position(0, 0L);			
		}
		position = new Position(playbackCursor.getPosition(), 0L);
	}
	
	@Override
	public ItemLocation getItemAt(Position position) {
		// The Position's track index is used as the cursor row; an out-of-range track yields
		// NO_ITEM_LOCATION instead of an exception.
		boolean isMoving = playbackCursor.moveToPosition(position.getTrack());
		if(!isMoving){
			return ItemLocation.NO_ITEM_LOCATION;
		}
		int columnIndex = playbackCursor.getColumnIndexOrThrow(idColumnName);
		long id = playbackCursor.getLong(columnIndex);
		return new ItemLocation(id, refreshablePlugin);
	}

	@Override
	public ItemLocation[] getItemLocations() {
		int size = size();
		// The current row is saved here and restored after the traversal, since the loop below
		// moves the shared cursor.
		int position = playbackCursor.getPosition();
		int columnIndex = playbackCursor.getColumnIndexOrThrow(idColumnName);
		ItemLocation[] items = new ItemLocation[size];
		
		int i=0;
		if(playbackCursor.moveToFirst()) {
			do {
				long id= playbackCursor.getLong(columnIndex);
				items[i++] = new ItemLocation(id, refreshablePlugin);
			} while(playbackCursor.moveToNext() && i<size);
		}
		playbackCursor.moveToPosition(position);
		
		return items;
	}

	@Override
	public int size() {
		return playbackCursor.getCount();
	}

	@Override
	public void release() {
		playbackCursor.close();
	}

	@Override
	public boolean removeItem(Long id, RefreshablePlugin refreshablePlugin) {
		return false;
	} 
}
