/*
 * Maps spinner positions to years for a year picker: position p stands for the base year plus p,
 * except position 0, which shows the NotSpecified string instead. Both getView and getDropDownView
 * take their label text from getItem, so the two views always agree; the closed spinner uses a
 * platform layout and the open list a custom one.
 */
package com.velmera.mojotags;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class YearAdapter extends BaseAdapter
  {
    // Members...
    private int            _iBaseYear;
    private int            _iMaxValues;
    private Activity       _objCtx;
    private LayoutInflater _objLI;


    public YearAdapter( Activity objCtx, int iBase, int iCount )
      {
        _iBaseYear  = iBase;
        _iMaxValues = iCount;
        _objCtx     = objCtx;
        // The inflater is fetched once here and shared by both view methods.
        _objLI      = (LayoutInflater ) _objCtx.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
      }


    // Calculated based on input values to constructor...
    @Override
    public int getCount()
      {
        return( _iMaxValues );
      }


    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public Object getItem( int iPosition )
      {
        // With base 1950, position 3 goes through getItemId to 1953 and returns "1953"; position 0
        // never shows 1950.
        return( iPosition <= 0 ? _objCtx.getResources().getString( R.string.NotSpecified ) : Long.toString( getItemId( iPosition ) ) );
      }


    @Override
    public long getItemId( int iPosition )
      {
        return _iBaseYear + iPosition;
      }


    @Override
    public View getView( int iPosition, View vwConvert, ViewGroup vwgrpParent )
      {
        TextView txtView;

        // A recycled row is reused as is; attachToRoot is false so the spinner adds the new row
        // itself.
        if( vwConvert == null )
          vwConvert = _objLI.inflate( android.R.layout.simple_spinner_item, vwgrpParent, false );

        txtView   = (TextView ) vwConvert.findViewById( android.R.id.text1 );
        // If neither text view exists, the row is returned without a label.
        if( txtView == null )
            txtView = (TextView ) vwConvert.findViewById( android.R.id.text2 );

        if( txtView != null )
          txtView.setText( (String ) getItem( iPosition ) );

        return( vwConvert );
      }


    @Override
    public View getDropDownView( int iPosition, View vwConvert, ViewGroup vwgrpParent )
      {
        View     vwReturn;
        TextView txtView;

        vwReturn = vwConvert;
        if( vwReturn == null )
          vwReturn = _objLI.inflate( R.layout.year_spinner_dropdown_item,
                                     vwgrpParent,
                                     false );
        txtView = (TextView ) vwReturn.findViewById( R.id.txtData );
        if( txtView != null )
          txtView.setText( (String ) getItem( iPosition ) );
        return( vwReturn );
      }
  }
