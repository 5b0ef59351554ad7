package com.talvaria.android.wunelliui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * A simple adapter for the ListView that takes a hash map and shows key / value pairs.
 * The hash map's key goes on the first row, the value on the second row. Sorts alphabetically
 * by key.
 */
public class SimpleHashMapAdapter extends BaseAdapter implements Filterable 
{
    /** A pair of key (title) and value.  */
    public static class MapPair 
    {
        /**
         * Title is both the displayed first line and the only field sorting and filtering look at.
         */
        final String title;
        final Object value;
        MapPair( String title, Object value ) 
        {
            this.title = title;
            this.value = value;
        } 
        public String getTitle() {
            return this.title;
        }
        public Object getValue() {
            return this.value;
        }
    }
    
    /** A simple Comparator class to sort by title. */
    private static class TitleComparator implements Comparator<MapPair> 
    {
        @Override
        public int compare( MapPair left, MapPair right) 
        {
            // Case-sensitive ordering, so uppercase titles sort before lowercase ones.
            return left.getTitle().compareTo(right.getTitle());
        }    
    }
    
    private static class ViewHolder 
    {
        TextView titleView;
        TextView valueView;
    }
      
    private final LayoutInflater inflater;
    /**
     * All pairs added so far; the list shows filteredPairs, which is only filled by running the
     * filter.
     */
    private ArrayList<MapPair> pairs         = new ArrayList<MapPair>(0);
    /**
     * Starts empty, so getCount() returns zero until a filter has been published.
     */
    private ArrayList<MapPair> filteredPairs = new ArrayList<MapPair>(0);
    
    
    protected SimpleHashMapAdapter( Context context ) 
    {
        super();
        this.inflater = LayoutInflater.from( context );
    }
  
    /** 
     * Add a new item / key value pair to the current collection
     * 
     * @param title item key
     * @param text additional information on the object
     */
    public void add( String title, Object text ) 
    {
        pairs.add( new MapPair(title, text) );
        // This only refreshes the view; new pairs do not appear until the filter runs again.
        this.notifyDataSetChanged();
    }
    
    /** Remove all elements from pair list.*/
    public void clear() {
        // filteredPairs keeps its old entries until the next
        // filter run.
        pairs.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredPairs.size();
    }
  
    @Override
    public Filter getFilter() 
    {
        Filter filter = new Filter() 
        {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With an empty constraint this is the same list object as pairs, so later add()
                // or sort() calls change what is shown directly.
                filteredPairs = (ArrayList<MapPair>)results.values;
                notifyDataSetChanged();
            }
          
            @Override
            protected FilterResults performFiltering(CharSequence characterSequence) 
            {
                FilterResults filterResults = new FilterResults();
                ArrayList<MapPair> filtereredResults = new ArrayList<MapPair>(0);
                
                if ( pairs == null ){
                    // Only reached if pairs is null; it rebuilds the source list from the visible
                    // entries.
                    pairs = new ArrayList<MapPair>(filteredPairs);
                }
              
                // A null or empty constraint matches everything and hands back pairs itself, not a
                // copy.
                if ( characterSequence == null || characterSequence.length() == 0 )
                {
                    filterResults.count  = pairs.size();
                    filterResults.values = pairs;
                }
                else
                {          
                    // Both sides are lowercased, so "blu" matches the title "Bluetooth".
                    String searchString = characterSequence.toString().toLowerCase();
                    for ( int i = 0; i < pairs.size(); i++ ) 
                    {
                        String titleString = pairs.get(i).title;
                        if ( titleString.toLowerCase().contains( searchString.toString() ) ) {
                            // Copies each match into a new pair, so the filtered list does not
                            // share pair objects with pairs.
                            filtereredResults.add( new MapPair( pairs.get(i).title, pairs.get(i).value) );
                        }
                    }
                    filterResults.count  = filtereredResults.size();
                    filterResults.values = filtereredResults;
                }           
                return filterResults;
            }
        };
        return filter;
    }
  
    @Override
    public Object getItem( int position ) {
        return filteredPairs.get( position );
    }
  
    @Override
    public long getItemId( int position ) {
        return position;
    }
  
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) 
    {
        ViewHolder holder;
        // Only a freshly inflated row gets a ViewHolder; recycled rows already carry one in their
        // tag.
        if ( convertView == null ) 
        {
            holder   = new ViewHolder();
            
            // simple two line list item
            convertView = inflater.inflate( android.R.layout.simple_list_item_2, null );
            holder.titleView = (TextView)convertView.findViewById( android.R.id.text1 );
            holder.valueView = (TextView)convertView.findViewById( android.R.id.text2 );
            
            convertView.setTag( holder );
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }
      
        MapPair item = (MapPair) getItem( position );
        
        holder.titleView.setText( item.getTitle() );
        // A null value throws here; values must be non-null.
        holder.valueView.setText( item.getValue().toString() );
        return convertView;
    }
    
    /** Sort elements by name. */    
    public void sort() {
        // Sorts only pairs; the list shows the new order once it is filtered again, or at once if
        // the last filter was empty.
        Collections.sort( pairs, new TitleComparator() );
    }
    
    /** 
     * Add a new collection of objects to this adapter.
     * 
     * @param items Items that will make their way into the ListView.
     */
    public void add( Map<String,Object> items )
    {
        // Map order decides the insertion order; call sort() for alphabetical order.
        for ( String key : items.keySet() ) {
            pairs.add( new MapPair(key, items.get(key)) );
        }
        this.notifyDataSetChanged();
    }
}
