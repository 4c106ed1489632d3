/*
 * Presents app settings as a seven-row list of a header, two toggle switches, two spinners, a
 * numeric field and a save button, editing working copies of values read from the shared
 * MojoSettings instance. getView inflates or reuses a row, labels it from the layout table and
 * attaches listeners that write changes into the adapter's fields. SaveSettings copies those
 * fields into MojoSettings, persists them and then calls the listener. Rows share recycle pools by
 * the kind given in column 1 of the layout table.
 */
package com.velmera.mojotags;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Settings list adapter
 */
public class SettingsAdapter extends BaseAdapter 
{
	//
	// Constants
	//
	private static final int IDX_HDR = 0;
	private static final int IDX_CHIME = 1;
	private static final int IDX_DO_AUDIO = 2;
	private static final int IDX_FOCUS_MODE = 3;
	private static final int IDX_BEACON_OPT = 4;
	private static final int IDX_BAUBLE_LIFE = 5;
	private static final int IDX_SAVE = 6;
	/**
	 * Must equal the number of distinct kinds in column 1 of the table, which run from 0 to 4,
	 * because ListView needs every value from getItemViewType to be below this count.
	 */
	private static final int NUM_VIEW_TYPES = 5; 
	/**
	 * Per row: the layout to inflate, the row kind used as the ListView view type, and the label
	 * string, where 0 means no label.
	 */
	private static final int[][] _aiLayoutIDs = { 
		{ R.layout.row_separator, 0, 0 },
		{ R.layout.row_switch, 1, R.string.lbl_chime } ,
		{ R.layout.row_switch, 1, R.string.lbl_audio_detect } ,
		{ R.layout.row_list_select, 2, R.string.lbl_focus_mode },
		{ R.layout.row_list_select, 2, R.string.lbl_beacon_opt },
		{ R.layout.row_text_entry, 3, R.string.lbl_bauble_life },
		{ R.layout.row_button, 4, R.string.SaveSettings }
	};
	//
	// Objects, Variables
	//
	protected Activity _objCtx;
	private MojoSettings _objSettings;
	private boolean  _fChime;
	private boolean _fDoAudio;
	private int _iFocusMode;
	private int _iBeaconOpt;
	private int _iBaubleLife;
	/**
	 * The two credential strings are carried through unchanged: no row edits them, but
	 * SaveSettings writes them back.
	 */
	private String _strFBCreds;
	private String _strTwCreds;
	/**
	 * Protected so SettingsActivity can point it at a recreated activity.
	 */
	protected SettingsAdapterListener _objEvtSink;
	//
	// Interfaces
	//
	public interface SettingsAdapterListener 
	{
		 public void SubmitPressed();
	}
	//
	// Constructors
	//
	public SettingsAdapter(Activity objCtx, SettingsAdapterListener objEvtSink) 
	{
		_objCtx = objCtx;
		_objEvtSink = objEvtSink;
		// Snapshot of the stored settings; edits stay local until SaveSettings runs.
		_objSettings = MojoSettings.GetInstance();
		_fChime = _objSettings._fChime;
		_fDoAudio = _objSettings._fDoAudio;
		_iFocusMode = _objSettings._iFocusMode;
		_iBeaconOpt = _objSettings._iBeaconOpt;
		_iBaubleLife = _objSettings._iBaubleLife;
		_strFBCreds = _objSettings._strFBCreds;
		_strTwCreds = _objSettings._strTwCreds;
	}
	@Override
	public int getCount() 
	{
		return _aiLayoutIDs.length;
	}
	@Override
	public Object getItem(int iPosition) 
	{	
		// Header and save rows return null; switch rows box to Boolean, the other rows to Integer.
		Object objResult = null;
    	
    	// Return the corresponding value
		switch (iPosition)
		{
		case IDX_CHIME:
			objResult = _fChime;
			break;
		case IDX_DO_AUDIO:
			objResult = _fDoAudio;
			break;
		case IDX_FOCUS_MODE:
			objResult = _iFocusMode;
			break;
		case IDX_BEACON_OPT:
			objResult = _iBeaconOpt;
			break;
		case IDX_BAUBLE_LIFE:
			objResult = _iBaubleLife;
			break;
		}
		
		return objResult;
	}
	@Override
	public long getItemId(int iPosition) 
	{
		return iPosition;
	}
	@SuppressLint("CutPasteId")
	@Override
	public View getView(int iPosition, View vwConvert, ViewGroup vwgrpParent) 
	{
		// Check that we have a valid position
		View objResult = null;
		// Positions at or past the table end return null.
		if (iPosition < _aiLayoutIDs.length) 
		{
			// Inflate the position corresponding row
		    LayoutInflater objLI = (LayoutInflater) _objCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A row is inflated only when nothing is offered for recycling; a recycled row already
		    // tagged with this position is returned as is, keeping its existing listeners and
		    // values.
		    if (vwConvert == null) vwConvert = objLI.inflate(_aiLayoutIDs[iPosition][0], vwgrpParent, false);
		    else { 
		        Integer intTag = (Integer)vwConvert.getTag();
		        if (intTag.intValue() == iPosition)
		        {
		            return vwConvert;
		        }
		    }
		    // Any other offered row is kept, retagged with the new position and rebound below.
		    vwConvert.setTag(iPosition);
		    
		    // Set the layout string if any
		    if (_aiLayoutIDs[iPosition][2] != 0)
		    {
		    	TextView txtLabel = (TextView)vwConvert.findViewById(R.id.txtLabel);
			    if (txtLabel != null) txtLabel.setText(_aiLayoutIDs[iPosition][2]); 
		    }
		        
		    // Switch on the view type
		    switch (iPosition)
		    {
		    case IDX_CHIME:
		    {
		        ToggleSwitch swOption = (ToggleSwitch) vwConvert.findViewById(R.id.swOption);
		        swOption.SetState(_fChime);
		        swOption.SetOnSwitchToggledListener(new ToggleSwitch.ToggleSwitchListener()  
				{
					public void OnSwitchToggled(boolean fIsOn)  
					{
						_fChime = fIsOn;
					}
				});
		    	break;
		    }
		    case IDX_DO_AUDIO:
		    {
		        ToggleSwitch swOption = (ToggleSwitch) vwConvert.findViewById(R.id.swOption);
		        swOption.SetState(_fDoAudio);
		        swOption.SetOnSwitchToggledListener(new ToggleSwitch.ToggleSwitchListener()  
				{
					public void OnSwitchToggled(boolean fIsOn)  
					{
						_fDoAudio = fIsOn;
					}
				});
		    	break;
		    }
		    case IDX_FOCUS_MODE:
		    {
		        Spinner spnData = (Spinner) vwConvert.findViewById(R.id.spnData);
		        spnData.setPromptId(R.string.SelectFocusMode);
		        ArrayAdapter<CharSequence> objAdapter = ArrayAdapter.createFromResource(_objCtx, R.array.focus, android.R.layout.simple_spinner_item);
			    objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spnData.setAdapter(objAdapter);
		        // Stored as the spinner index into R.array.focus, so the array order defines saved
		        // values; the beacon option follows the same rule with R.array.beacons.
		        spnData.setSelection(_iFocusMode);
		        spnData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> vwParent, View vw,
							int iPos, long lID) 
					{
						_iFocusMode = iPos;
					}
					@Override
					public void onNothingSelected(AdapterView<?> vwParent) 
					{
						
					}
				});
		    	break;
		    }
		    case IDX_BEACON_OPT:
		    {
		        Spinner spnData = (Spinner) vwConvert.findViewById(R.id.spnData);
		        spnData.setPromptId(R.string.SelectBeaconOption);
		        ArrayAdapter<CharSequence> objAdapter = ArrayAdapter.createFromResource(_objCtx, R.array.beacons, android.R.layout.simple_spinner_item);
			    objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spnData.setAdapter(objAdapter);
		        spnData.setSelection(_iBeaconOpt);
		        spnData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> vwParent, View vw,
							int iPos, long lID) 
					{
						_iBeaconOpt = iPos;
					}
					@Override
					public void onNothingSelected(AdapterView<?> vwParent) 
					{
						
					}
				});
		    	break;
		    }
		    case IDX_BAUBLE_LIFE:
		    {
		        EditText edtValue = (EditText) vwConvert.findViewById(R.id.edtData);
		    	edtValue.setInputType(InputType.TYPE_CLASS_NUMBER);
		    	// Shows the stored number; %d formats the int using the default locale.
		    	edtValue.setText(String.format("%d", _iBaubleLife));
		    	edtValue.addTextChangedListener(new TextWatcher()
				{
		    	    public void afterTextChanged (Editable s)
		    	    {
		    	    	
		    	    }
		    	    public void beforeTextChanged (CharSequence s, int start,
		    	            int count, int after)
		    	    {
		    	    	
		    	    }
		    	    public void onTextChanged (CharSequence s, int start,
		    	            int before, int count)
		    	    {
		    	    	try {
		    	    		// Empty or non-numeric text throws and is swallowed, and values under
		    	    		// 4 are ignored, so the last accepted value stays: typing 12 skips 1
		    	    		// and stores 12, and clearing the field afterwards keeps 12.
		    	    		int iValue = Integer.parseInt(s.toString());
		    	    		if (iValue >= 4) _iBaubleLife = iValue;
		    	    	}
		    	    	catch (Throwable objErr) { }		    	    			    	    	
		    	    }
				});
		    	break;
		    }
		    case IDX_SAVE:		    	
		        Button btnSubmit = (Button) vwConvert.findViewById(R.id.btnSubmit);
		        btnSubmit.setText(R.string.SaveSettings);
		        btnSubmit.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Goes through SaveSettings, so the listener hears of it only after the
						// settings are persisted.
						SaveSettings();
					}
				});
		    	break;
		    }  
		
		    objResult = vwConvert;
		}
		
		return objResult;
	}
	@Override
	public int getViewTypeCount() 
	{
		return NUM_VIEW_TYPES; // Separator, switch, list select, text entry and button rows
	}
	@Override
	public int getItemViewType(int iPosition)
	{
		// Returns the kind from column 1, so the two switch rows both return 1 and share recycled
		// views; out-of-range positions fall back to 0.
		return (iPosition < _aiLayoutIDs.length) ? _aiLayoutIDs[iPosition][1] : 0;
	}
	//
	// Methods
	//
	protected void SaveSettings()
	{
		_objSettings._fChime = _fChime;
		_objSettings._fDoAudio = _fDoAudio;
		_objSettings._iFocusMode = _iFocusMode;
		_objSettings._iBeaconOpt = _iBeaconOpt;
		_objSettings._iBaubleLife = _iBaubleLife;
		_objSettings._strFBCreds = _strFBCreds;
		_objSettings._strTwCreds = _strTwCreds;
		// Persisted before the listener is called; SettingsActivity finishes in response.
		_objSettings.SaveSettings();
		
		if (_objEvtSink != null)
		{
			_objEvtSink.SubmitPressed();
		}
	}
}
