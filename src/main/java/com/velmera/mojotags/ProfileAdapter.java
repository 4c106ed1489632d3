/*
 * Presents the user profile as an eight-row list of a header, three text fields, three spinners
 * and a save button, editing working copies of values taken from the shared MojoSettings instance.
 * The constructor takes a snapshot of the settings. getView inflates each row from the layout
 * table, labels it, and attaches listeners that write every edit into the adapter's own fields,
 * not into the settings. Only SaveProfile copies those fields into MojoSettings, persists them and
 * then calls SubmitPressed on the listener. Every position is its own view type, so the list never
 * recycles one row's view for a different position.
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
 * Profile list adapter
 */
public class ProfileAdapter extends BaseAdapter 
{
	//
	// Constants
	//
	private static final int IDX_HDR = 0;
	private static final int IDX_EMAIL = 1;
	private static final int IDX_ZIP_CODE = 2;
	private static final int IDX_PHONE = 3;
	private static final int IDX_BIRTH_YEAR = 4;
	private static final int IDX_GENDER = 5;
	private static final int IDX_LANGUAGE = 6;
	private static final int IDX_SAVE = 7;
	/**
	 * One entry per position, indexed by the IDX_ constants: column 0 is the layout to inflate,
	 * column 1 a row kind, and column 2 the label string, where 0 means no label. getCount returns
	 * the table length, so a new row needs an entry here, an IDX_ constant and cases in getView
	 * and getItem. Column 1 is not read by this adapter, because getItemViewType uses the position
	 * itself.
	 */
	private static final int[][] _aiLayoutIDs = { 
		{ R.layout.row_separator, 0, 0 },
		{ R.layout.row_text_entry, 1, R.string.lbl_email },
		{ R.layout.row_text_entry, 1, R.string.lbl_zip_code },
		{ R.layout.row_text_entry, 1, R.string.lbl_phone },
		{ R.layout.row_list_select, 2, R.string.lbl_birth_year },
		{ R.layout.row_list_select, 2, R.string.lbl_gender },
		{ R.layout.row_list_select, 2, R.string.lbl_language },
		{ R.layout.row_button, 3, R.string.SaveProfile }
	};
	//
	// Objects, Variables
	//
	protected Activity _objCtx;
	/**
	 * Shared settings object; read once in the constructor and written only by SaveProfile.
	 */
	private MojoSettings _objSettings;
	/**
	 * Working copies updated by the row listeners on each edit; they reach the settings only when
	 * SaveProfile runs, so leaving the list without saving discards them.
	 */
	private String _strEMail;
	private String _strZipCode;
	private String _strPhone;
	private int  _iBirthYear;
	private int _iGender;
	private int _iLanguage;
	/**
	 * The text fields most recently bound by getView for the three text rows.
	 */
	private EditText _edtEMail;
	private EditText _edtZipCode;
	private EditText _edtPhone;
	/**
	 * Told after the values are saved; may be null, in which case saving only persists. Protected
	 * so an owning activity can rebind it.
	 */
	protected ProfileAdapterListener _objEvtSink;
	//
	// Interfaces
	//
	public interface ProfileAdapterListener 
	{
		 /**
		  * Called once the profile has been copied into the settings and SaveSettings has run.
		  */
		 public void SubmitPressed();
	}
	//
	// Constructors
	//
	public ProfileAdapter(Activity objCtx, ProfileAdapterListener objEvtSink) 
	{
		// Values are copied here, so later changes made to MojoSettings elsewhere are not seen by
		// this adapter.
		_objCtx = objCtx;
		_objEvtSink = objEvtSink;
		_objSettings = MojoSettings.GetInstance();
		_strEMail = _objSettings._strEMail;
		_strZipCode = _objSettings._strZipCode;
		_strPhone = _objSettings._strPhone;
		_iBirthYear = _objSettings._iBirthYear;
		_iGender = _objSettings._iGender;
		_iLanguage = _objSettings._iLanguage;
	}
	@Override
	public int getCount() 
	{
		return _aiLayoutIDs.length;
	}
	@Override
	public Object getItem(int iPosition) 
	{	
		// Header and save rows have no value and return null; birth year, gender and language are
		// boxed as Integer.
		Object objResult = null;
    	
    	// Return the corresponding value
		switch (iPosition)
		{
		case IDX_EMAIL:
			objResult = _strEMail;
			break;
		case IDX_ZIP_CODE:
			objResult = _strZipCode;
			break;
		case IDX_PHONE:
			objResult = _strPhone;
			break;
		case IDX_BIRTH_YEAR:
			objResult = _iBirthYear;
			break;
		case IDX_GENDER:
			objResult = _iGender;
			break;
		case IDX_LANGUAGE:
			objResult = _iLanguage;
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
		    // If the view can be recycled, just return it
		    if (vwConvert != null && vwConvert.getTag() == _aiLayoutIDs[iPosition])
		    {
		    	objResult = vwConvert;
		    }
		    // Else build a new view
		    else 
		    {
			    LayoutInflater objLI = (LayoutInflater) _objCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			    // Inflate a new row unless the recycled one belongs to this position
			    if (vwConvert == null || ((Integer)vwConvert.getTag()).intValue() != iPosition) 
			    {
			    	// Tagging the new row with its position lets a later call for the same
			    	// position keep it and only rebind it, instead of inflating again.
			    	vwConvert = objLI.inflate(_aiLayoutIDs[iPosition][0], vwgrpParent, false);
			    	vwConvert.setTag(iPosition);
			    }
			    
			    // Set the layout string if any
			    if (_aiLayoutIDs[iPosition][2] != 0)
			    {
			    	// Rows whose layout has no txtLabel view are left unlabelled instead of
			    	// failing.
			    	TextView txtLabel = (TextView)vwConvert.findViewById(R.id.txtLabel);
				    if (txtLabel != null) txtLabel.setText(_aiLayoutIDs[iPosition][2]); 
			    }
			    
				// Switch on the view type
			    switch (iPosition)
			    {	    	
			    case IDX_EMAIL:
			    	_edtEMail = (EditText)vwConvert.findViewById(R.id.edtData);
			    	_edtEMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			    	// The stored value is set before the watcher is added, so filling the field
			    	// does not run onTextChanged.
			    	_edtEMail.setText(_strEMail);
			    	_edtEMail.addTextChangedListener(new TextWatcher()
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
			    	    	// Stores the text on every change, with no trimming or format check;
			    	    	// whatever is here when SaveProfile runs is what gets saved.
			    	    	_strEMail = s.toString();			    	    			    	    	
			    	    }
					});
			    	break;
			    case IDX_ZIP_CODE:
			    	_edtZipCode = (EditText)vwConvert.findViewById(R.id.edtData);
			    	_edtZipCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
			    	_edtZipCode.setText(_strZipCode);
			    	_edtZipCode.addTextChangedListener(new TextWatcher()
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
			    	    	_strZipCode = s.toString();			    	    			    	    	
			    	    }
					});
			    	break;
			    case IDX_PHONE:
			    	_edtPhone = (EditText)vwConvert.findViewById(R.id.edtData);
			    	_edtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
			    	_edtPhone.setText(_strPhone);
			    	_edtPhone.addTextChangedListener(new TextWatcher()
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
			    	    	_strPhone = s.toString();			    	    			    	    	
			    	    }
					});
			    	break;
			    case IDX_BIRTH_YEAR:
			    {
			        Spinner spnData = (Spinner) vwConvert.findViewById(R.id.spnData);
			        spnData.setPromptId(R.string.SelectBirthYear);
			        YearAdapter objYrAdapter = new YearAdapter(_objCtx, 1900, 100);
			        spnData.setAdapter(objYrAdapter);
			        // A stored year maps to index year minus 1900, and 1900 or earlier, including
			        // an unset 0, maps to index 0; for example 1985 selects index 85.
			        spnData.setSelection((_iBirthYear > 1900) ? _iBirthYear - 1900 : 0);
			        spnData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> vwParent, View vw,
								int iPos, long lID) 
						{
							// Reverse of the mapping above: index 85 stores 1985, while index 0
							// stores 0 rather than 1900.
							_iBirthYear = (iPos > 0) ? iPos + 1900 : 0;
						}
						@Override
						public void onNothingSelected(AdapterView<?> vwParent) 
						{
							
						}
					});
			    	break;
			    }
			    case IDX_GENDER:
			    {
			        Spinner spnData = (Spinner) vwConvert.findViewById(R.id.spnData);
			        spnData.setPromptId(R.string.SelectGender);
			        ArrayAdapter<CharSequence> objAdapter = ArrayAdapter.createFromResource(_objCtx, R.array.genders, android.R.layout.simple_spinner_item);
				    objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        spnData.setAdapter(objAdapter);
			        // Gender and language are stored as the spinner index into their string
			        // arrays, so reordering R.array.genders or R.array.language_names changes what
			        // saved values mean.
			        spnData.setSelection(_iGender);
			        spnData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> vwParent, View vw,
								int iPos, long lID) 
						{
							_iGender = iPos;
						}
						@Override
						public void onNothingSelected(AdapterView<?> vwParent) 
						{
							
						}
					});
			    	break;
			    }
			    case IDX_LANGUAGE:
			    {
			        Spinner spnData = (Spinner) vwConvert.findViewById(R.id.spnData);
			        spnData.setPromptId(R.string.SelectLanguage);
			        ArrayAdapter<CharSequence> objAdapter = ArrayAdapter.createFromResource(_objCtx, R.array.language_names, android.R.layout.simple_spinner_item);
				    objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        spnData.setAdapter(objAdapter);
			        spnData.setSelection(_iLanguage);
			        spnData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> vwParent, View vw,
								int iPos, long lID) 
						{
							_iLanguage = iPos;
						}
						@Override
						public void onNothingSelected(AdapterView<?> vwParent) 
						{
							
						}
					});
			    	break;
			    }
			    case IDX_SAVE:		    	
			        Button btnSubmit = (Button) vwConvert.findViewById(R.id.btnSubmit);
			        btnSubmit.setText(R.string.SaveProfile);
			        btnSubmit.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Saving goes through SaveProfile, so the listener hears of it only
							// after the settings are persisted.
							SaveProfile();
						}
					});
			    	break;
			    }    
		
		    	objResult = vwConvert;
		    }
		}
		
		return objResult;
	}
	@Override
	public int getViewTypeCount() 
	{
		// One type per position makes ListView keep a separate recycle pool for every row, so a
		// row's view and its listeners are never handed to another position.
		return _aiLayoutIDs.length; // Items can fill into their own slot
	}
	@Override
	public int getItemViewType(int iPosition)
	{
		// Out-of-range positions get -1, the Adapter value for an ignored view type, so such views
		// are not recycled.
		return ((iPosition >= 0) && (iPosition < _aiLayoutIDs.length)) ? iPosition : -1;
	}
	//
	// Methods
	//
	protected void SaveProfile()
	{
		// Saving the profile also clears the first-run flag in the settings.
		_objSettings._fFirstRun = false;
		_objSettings._strEMail = _strEMail;
		_objSettings._strZipCode = _strZipCode;
		_objSettings._strPhone = _strPhone;
		_objSettings._iBirthYear = _iBirthYear;
		_objSettings._iGender = _iGender;
		_objSettings._iLanguage = _iLanguage;
		// Persisted before the listener is called, so the values are stored before it reacts.
		_objSettings.SaveSettings();
		
		if (_objEvtSink != null)
		{
			_objEvtSink.SubmitPressed();
		}
	}
}
