/*
 * Shows the stored scan history as a list and lets the user open, lock, delete and share each
 * entry. onCreate reads every row through MainApplication._objHistTbl while holding a lock on its
 * database helper, copies up to HistoryTable.MAX_HISTORY_ITEMS rows into HistoryAdapter's array,
 * and closes the cursor and database before the list is bound. A long press builds a context menu
 * from the hist_ctx_menu string array, which must hold at least eleven entries, one per CMI_ id
 * minus one. onContextItemSelected updates both the table and the adapter's array, or hands the
 * item to an email chooser, the Facebook ShareDialog or TwitterActivity. Facebook share results
 * come back through onActivityResult into _cbmgrFB.
 */
package com.velmera.mojotags;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Date;

public class HistoryList extends ListActivity
{
	/**
	 * HistoryAdapter.StripPrefix compares stored codes against these two prefixes and removes them
	 * for display.
	 */
	public static final String STR_MOJO_PREFIX = "http://q.codes-one.example/?c=";
	public static final String STR_C2C_PREFIX = "http://codes-two.example/?c=";
	
	/**
	 * Top-level context menu entries, ids 1 to 7; ids 8 to 11 belong only to the Share submenu.
	 */
	private static final int NUM_ITEMS = 7;
	private static final int CMI_OPEN = 1;
	private static final int CMI_LOCK = 2;
	private static final int CMI_UNLOCK = 3;
	private static final int CMI_SHARE = 4;
	private static final int CMI_DELETE = 5;
	private static final int CMI_DELALL = 6;
	private static final int CMI_CANCEL = 7;
	private static final int CMI_EMAIL = 8;
	private static final int CMI_FACEBK = 9;
	private static final int CMI_TWTR = 10;
	private static final int CMI_CNCLSUB = 11;
	
	/**
	 * Created in onCreate, so onActivityResult assumes onCreate has already run.
	 */
	CallbackManager _cbmgrFB;
	ShareDialog _dlgFBShare;
	
	private String[] _astrMenuItem;
	private HistoryAdapter _objHistAdap;
	/**
	 * Holds the menu info saved when Share is chosen, so a later submenu pick that arrives without
	 * menu info can still find its list position.
	 */
	public AdapterView.AdapterContextMenuInfo _ACMISave;
	
	@Override
	protected void onActivityResult( int iRequestCode, int iResultCode, Intent objIntent )
	{
		super.onActivityResult(iRequestCode, iResultCode, objIntent);
		// Forwarding the result here is how the ShareDialog callback registered in onCreate learns
		// the outcome of a Facebook share.
		_cbmgrFB.onActivityResult(iRequestCode, iResultCode, objIntent);
	}

	// ---------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_history);
		
		Button btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				HistoryList.this.finish();
			}
		});
		
		_astrMenuItem = getResources().getStringArray(R.array.hist_ctx_menu);
	
		getListView().setOnCreateContextMenuListener(this);
		
		this._objHistAdap = new HistoryAdapter(this);
		if (MainApplication._objHistTbl!=null)
		{
			// Locking on the shared helper keeps the reader open, the query and both closes in one
			// block that other code locking on the same helper cannot interleave with.
			synchronized(MainApplication._objHistTbl._objHistDBHlpr)
			{
				SQLiteDatabase objDB = MainApplication._objHistTbl.GetReader();
				if (objDB!=null)
				{
					Cursor objCrsr = MainApplication._objHistTbl.SelectAll(objDB);
					if (objCrsr!=null)
					{
						this._objHistAdap.Populate(objCrsr);
						// The adapter copies every field out in Populate, so the cursor and then
						// the database can be closed here before the list is shown.
						objCrsr.close();
					}
					
					objDB.close();
				}
			}
		}
		setListAdapter(this._objHistAdap);
		
		// The SDK is initialized before the ShareDialog is built and its callback is registered
		// with the callback manager.
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		_cbmgrFB = CallbackManager.Factory.create();
		_dlgFBShare = new ShareDialog(this);
		_dlgFBShare.registerCallback( _cbmgrFB, 
			new FacebookCallback<Sharer.Result>() 
			{
				@Override
				public void onSuccess( Sharer.Result objSSR ) 
				{
				}

				@Override
				public void onCancel() 
				{
					// user canceled!
				}

				@Override
				public void onError( FacebookException exOBE ) 
				{
					// wow, that didn't work!
				}
			});
	}

	// ---------------------------------------------------------------------
	
	private static class HistoryAdapter extends BaseAdapter
	{
		// histitem data
		private HistoryItem[] _aobjHI;
		
		// painter
		private LayoutInflater _objInflater;
		/**
		 * Count of live entries at the front of _aobjHI; getCount returns it, and
		 * RemoveHistoryItem lowers it on each delete.
		 */
		private int _iNumItems;
		
		static class ViewHolder
		{
			ImageView _icnType;
			ImageView _icnLock;
			TextView _txtName;
			TextView _txtCode;
			TextView _txtURI;
		}
		
		public HistoryAdapter( Context objCtx )
		{
			_objInflater = LayoutInflater.from(objCtx);
			_iNumItems = 0;
			_aobjHI = null;
		}
		
		public void Populate( Cursor objCrsr )
		{
			// we need column indices
			int iCI_ID = objCrsr.getColumnIndex("_id");
			int iCI_FAV = objCrsr.getColumnIndex("favorite");
			int iCI_VISIT = objCrsr.getColumnIndex("visited");
			int iCI_TYPE = objCrsr.getColumnIndex("type");
			int iCI_CODE = objCrsr.getColumnIndex("code");
			int iCI_NAME = objCrsr.getColumnIndex("name");
			int iCI_DESC = objCrsr.getColumnIndex("desc");
			int iCI_URI = objCrsr.getColumnIndex("uri");
			int iCI_IMG = objCrsr.getColumnIndex("imguri");
			int iCI_CONT_TYPE = objCrsr.getColumnIndex("conttype");
			// Column indices are packed in the order the loop reads them, so aiCols[0] is _id and
			// aiCols[9] is conttype.
			int[] aiCols = new int[] {iCI_ID,iCI_FAV,iCI_VISIT,iCI_TYPE,iCI_CODE,
					  iCI_NAME,iCI_DESC,iCI_URI,iCI_IMG,iCI_CONT_TYPE}; 
			int iIdx, iNumItems = objCrsr.getCount();
			// show at most 20 history items
			if (iNumItems>HistoryTable.MAX_HISTORY_ITEMS) iNumItems = HistoryTable.MAX_HISTORY_ITEMS;
			// The array is sized to the capped count, so getCount equals its length until
			// deletions lower _iNumItems.
			this._aobjHI = new HistoryItem[iNumItems];
			int iRcdID;
			boolean fIsFavorite;
			Date dtVisited;
			int iType;
			String strCode;
			String strName;
			String strDesc;
			String strURI;
			for (iIdx = 0; iIdx<iNumItems; iIdx ++)
			{
				// If the cursor cannot reach a row, that slot is left null.
				if (objCrsr.moveToPosition(iIdx))
				{
					iRcdID = objCrsr.getInt(aiCols[0]);
					fIsFavorite = (objCrsr.getInt(aiCols[1])!=0);
					// The visited column is read as epoch milliseconds.
					dtVisited = new Date(objCrsr.getLong(aiCols[2]));
					iType = objCrsr.getInt(aiCols[3]);
					strCode = objCrsr.getString(aiCols[4]);
					strName = objCrsr.getString(aiCols[5]);
					strDesc = objCrsr.getString(aiCols[6]);
					strURI = objCrsr.getString(aiCols[7]);
					String strImgURI = objCrsr.getString(aiCols[8]);
					int iContType = objCrsr.getInt(aiCols[9]);
					this._aobjHI[iIdx] = new HistoryItem(
							iRcdID,
							iType,
							iContType,
							4,
							dtVisited,
							strCode,
							strName,
							strDesc,
							strURI,
							strImgURI,
							fIsFavorite);
				}
			}
			// Save the number of items in the HistoryItem array
			this._iNumItems = iNumItems;
		}
		
		/**
		 * Passing null deletes every non-favorite entry, while passing an item deletes only the
		 * first entry with the same record id. Each match is deleted from the table and the beacon
		 * map, then the array is shifted down one slot.
		 */
		public void RemoveHistoryItem( HistoryItem objHIDel )
		{
			synchronized(this)
			{
				for (int iIdx=0;iIdx<this._aobjHI.length;iIdx++)
				{
					HistoryItem objItem = this._aobjHI[iIdx];
					// Live entries sit contiguously at the front, so the first null slot marks the
					// end of the data.
					if (objItem==null) break;
					boolean fDelete;
					if (objHIDel==null)
					{
						fDelete = !objItem._fIsFavorite;
					}
					else
					{
						fDelete = (objHIDel._iRcdID == objItem._iRcdID);
					}
					if (fDelete)
					{
						MainApplication._objHistTbl.DeleteHistoryItem(objItem._iRcdID);
						MainApplication.RemoveBeaconMapItem(objItem._strCode);
						int iJdx = iIdx+1;
						for (;iJdx<this._aobjHI.length;iJdx++)
						{
							this._aobjHI[iJdx-1] = this._aobjHI[iJdx];
						}
						// The loop leaves iJdx equal to the array length, so this clears the last
						// slot once everything has moved down one place.
						this._aobjHI[iJdx-1] = null;
						this._iNumItems --;
						// The next entry now occupies this index, so stepping back makes the loop
						// test it too. For example, with non-favorites at indices 0 and 1, the
						// second one moves to 0 and is deleted as well.
						iIdx--;
						if (objHIDel!=null)
						{
							// a single item was requested, so stop searching
							break;
						}
					}
				}
			}
		}
		
		/**
		 * strCode must be non-null, since startsWith is called on it. Only the first matching
		 * prefix is removed, so STR_MOJO_PREFIX followed by "ABC" becomes "ABC", and a code with
		 * neither prefix is returned unchanged.
		 */
		private String StripPrefix( String strCode )
		{
			if (strCode.startsWith(HistoryList.STR_MOJO_PREFIX))
			{
				int iPos = HistoryList.STR_MOJO_PREFIX.length();
				strCode = strCode.substring(iPos);
			}
			else
			if (strCode.startsWith(HistoryList.STR_C2C_PREFIX))
			{
				int iPos = HistoryList.STR_C2C_PREFIX.length();
				strCode = strCode.substring(iPos);
			}
			return strCode;
		}
		
		// -------------------------------------------------------------
		
		@Override
		public int getCount()
		{
			return this._iNumItems;
		}
		@Override
		public Object getItem(int iPosition)
		{
			// Positions past the live count but inside the array return the null slots left by
			// deletions.
			return (iPosition>=this._aobjHI.length)?null:this._aobjHI[iPosition];
		}
		@Override
		public long getItemId(int iPosition)
		{
			return iPosition;
		}
		@Override
		public View getView( int iPosition, View objCvtView, ViewGroup objParent )
		{
			ViewHolder objHldr;
			View objView = objCvtView;
			if (objView==null)
			{
				objView = _objInflater.inflate(R.layout.row_history, objParent, false);
				objHldr = new ViewHolder();
				objHldr._icnType = (ImageView)objView.findViewById(R.id.hist_item_icon);
				objHldr._icnLock = (ImageView)objView.findViewById(R.id.hist_item_lock);
				objHldr._txtName = (TextView)objView.findViewById(R.id.hist_item_name);
				objHldr._txtCode = (TextView)objView.findViewById(R.id.hist_item_code);
				objHldr._txtURI = (TextView)objView.findViewById(R.id.hist_item_uri);
				objView.setTag(objHldr);
			}
			else
			{
				// A recycled row already carries the ViewHolder that was attached by setTag when
				// it was inflated.
				objHldr = (ViewHolder)objCvtView.getTag();
			}
			HistoryItem objItm = this._aobjHI[iPosition];
			// The image file is resolved before a bitmap is created from it. When no bitmap can be
			// made, a generic icon is chosen from the item type instead.
			if (objItm._filImage==null) objItm.GetFileForImage();
			if (objItm._bmpPayload==null) objItm.CreateBitmap(false);
			if (objItm._bmpPayload!=null)
			{
				objHldr._icnType.setImageBitmap(objItm._bmpPayload);
			}
			else
			{
				// pick a type icon from the item type
				int iImgIdx = 0;
				// Only the low eight bits of the type are compared, so an int type of 201 casts to
				// -55 and matches the first case. Any type not listed gets index 1.
				switch((byte)objItm._iItemType)
				{
				case -55:
				case -54:
					iImgIdx = 5;
					break;
				case -53:
					iImgIdx = 3;
					break;
				case 1:
				case 2:
				case 3:
					iImgIdx = 2;
					break;
				case 100:
					iImgIdx = 5;
					break;
				case 110:
					iImgIdx = 4;
					break;
				default:
					iImgIdx = 1;
					break;
				}
				objHldr._icnType.setImageBitmap(HistoryItem._abmpTypes[iImgIdx]);
			}
			int iResID = R.drawable.icon_unlocked;
			if (objItm._fIsFavorite) iResID = R.drawable.icon_locked;
			objHldr._icnLock.setImageResource(iResID);
			if (TextUtils.isEmpty(objItm._strName))
			{
				objHldr._txtName.setText(R.string.Unknown);
			}
			else
			{
				objHldr._txtName.setText(objItm._strName);
			}
			objHldr._txtCode.setText(StripPrefix(objItm._strCode));
			// Despite the view's id, this row field shows the visit time and not the URI.
			objHldr._txtURI.setText(objItm._dtVisited.toString());
			return objView;
		}
	}

	// -----------------------------------------------------------
	
	@Override
    public void onCreateContextMenu(ContextMenu objCtxMnu, View objView, ContextMenu.ContextMenuInfo objMnuInfo ) 
	{
		// Stays false if the menu info cannot be cast or the item cannot be found, so the menu
		// then shows the entries for a non-favorite.
		boolean fIsFavorite = false;
		try
		{
			AdapterView.AdapterContextMenuInfo objACMI = (AdapterView.AdapterContextMenuInfo)objMnuInfo;
			HistoryItem objHI = (HistoryItem)getListAdapter().getItem(objACMI.position);
			if (objHI!=null) fIsFavorite = objHI._fIsFavorite;
		}
		catch( Throwable th )
		{
		}
        // Menu ids are the array index plus one. A non-favorite gets Open, Lock, Share, Delete,
        // Delete all and Cancel. A favorite gets Open, Unlock, Share, Delete all and Cancel,
        // because Lock and Delete are hidden and Unlock is shown.
        for (int iIdx=0;iIdx<HistoryList.NUM_ITEMS;iIdx++)
        {
        	int iMnuID = iIdx + 1;
        	if (iMnuID==CMI_SHARE)
        	{
	        	SubMenu objSubMnu = objCtxMnu.addSubMenu(Menu.NONE,CMI_SHARE,Menu.NONE,_astrMenuItem[iIdx]);
	        	objSubMnu.add(Menu.NONE, CMI_EMAIL, Menu.NONE, _astrMenuItem[CMI_EMAIL-1]);
	        	objSubMnu.add(Menu.NONE, CMI_FACEBK, Menu.NONE, _astrMenuItem[CMI_FACEBK-1]);
	        	objSubMnu.add(Menu.NONE, CMI_TWTR, Menu.NONE, _astrMenuItem[CMI_TWTR-1]);
	        	objSubMnu.add(Menu.NONE, CMI_CNCLSUB, Menu.NONE, _astrMenuItem[CMI_CNCLSUB-1]);
        	}
        	else
        	{
	        	// add it to the list
	        	boolean fDisplay = (iMnuID==CMI_LOCK || iMnuID==CMI_DELETE)?!fIsFavorite:(iMnuID!=CMI_UNLOCK?true:fIsFavorite);
	        	if (fDisplay)
	        	{
	        		objCtxMnu.add(Menu.NONE, iMnuID, Menu.NONE, _astrMenuItem[iIdx]);
	        	}
        	}
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem objMnuItm)
	{
		try
		{
			// Get the AdapterView context information
			AdapterView.AdapterContextMenuInfo objACMI = (AdapterView.AdapterContextMenuInfo)objMnuItm.getMenuInfo();
			// Submenu picks can arrive with no menu info, so the position saved when Share was
			// chosen is used instead.
			int iPosition = (objACMI==null)?this._ACMISave.position:objACMI.position;
			final HistoryItem objHI = (HistoryItem)getListAdapter().getItem(iPosition);
			if (objHI!=null)
			{
		        // Branch based on the selected item
				switch(objMnuItm.getItemId())
				{
				case CMI_OPEN:
					// onListItemClick reads only the position, so the null view and zero id are
					// harmless.
					onListItemClick(this.getListView(),null,iPosition,0);
					break;
				case CMI_LOCK:
					// The table is updated first and then the in-memory flag, so the lock icon and
					// the menu choices for this row follow the new state.
					MainApplication._objHistTbl.UpdateHistoryItem(objHI._iRcdID,true);
					objHI._fIsFavorite = true;
					onContentChanged();
					break;
				case CMI_UNLOCK:
					MainApplication._objHistTbl.UpdateHistoryItem(objHI._iRcdID,false);
					objHI._fIsFavorite = false;
					onContentChanged();
					break;
				case CMI_SHARE:
					// The saved info supplies the position for the Email, Facebook and Twitter
					// picks made from the submenu that follows.
					this._ACMISave = objACMI;
					// Note: the sub-menu right below this code will pop up here
					break;
				case CMI_DELETE:
					_objHistAdap.RemoveHistoryItem(objHI);
					onContentChanged();
					break;
				case CMI_DELALL:
					// A null item makes RemoveHistoryItem delete every entry that is not locked as
					// a favorite.
					_objHistAdap.RemoveHistoryItem(null);
					onContentChanged();
					break;
				case CMI_CANCEL:
					// cancel just means destroy the menu
					break;
				case CMI_EMAIL:
					// The body is built from the email_body_fmt resource filled with the
					// description and the URI, and the item name becomes the subject.
					String strEMessage = this.getString(R.string.email_body_fmt,objHI._strDesc,objHI._strURI); // Get email content from resource property
					String strEHeader = this.getString(R.string.email_header); // Get email header from resource property
					Intent intentEMail = new Intent(Intent.ACTION_SEND);
					intentEMail.setType("text/plain");
					intentEMail.putExtra(Intent.EXTRA_SUBJECT, objHI._strName);
					intentEMail.putExtra(Intent.EXTRA_TEXT, strEMessage);
					startActivity(Intent.createChooser(intentEMail, strEHeader));
					break;
				case CMI_FACEBK:
		            ShareLinkContent.Builder objSLCBldr = new ShareLinkContent.Builder();
		            objSLCBldr.setContentDescription( objHI._strDesc );
		            objSLCBldr.setContentTitle( objHI._strName );
		            objSLCBldr.setContentUrl( Uri.parse( objHI._strURI ) );
		            objSLCBldr.setImageUrl( Uri.parse( objHI._strImgURI ) );
		            ShareLinkContent objSLC = objSLCBldr.build();
		            // Whatever the user does in the dialog is reported to the callback registered
		            // in onCreate, whose handlers take no action.
		            _dlgFBShare.show( objSLC );
					break;
				case CMI_TWTR:
		            Intent twitter = new Intent(Intent.ACTION_VIEW);
		            twitter.setClassName(this, TwitterActivity.class.getName());
		            // TwitterActivity receives only the item's URI, under this extra key.
		            twitter.putExtra("com.velmera.extra.payoff", objHI._strURI);
		            startActivity(twitter);
		            break;
				case CMI_CNCLSUB:
					break;
				}
			}
		}
		catch( Throwable th )
		{
		}
		// Returning true marks every selection as handled; any exception thrown above is
		// swallowed, so a failed action simply does nothing.
		return true;
	}
	
	// ---------------------------------------------------------------------
	
	@Override
	protected void onListItemClick(ListView objLV, View ObjVw, int iPos, long lID)
	{
		// get uri for payoff and open it
		HistoryItem objItem = (HistoryItem)this._objHistAdap.getItem(iPos);
		// Opens the stored URI with ACTION_VIEW; if no activity can handle it, the exception is
		// swallowed and nothing happens.
		Uri objURI = Uri.parse(objItem._strURI);
		if (objURI!=null)
		{
			Intent objIntent = new Intent(Intent.ACTION_VIEW, objURI);
			try
			{
				startActivity(objIntent);
			}
			catch (Throwable th)
			{
			}
		}
	}

}
