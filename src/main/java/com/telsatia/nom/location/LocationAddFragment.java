package com.telsatia.nom.location;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsatia.nom.R;
import com.telsatia.viewmodel.Location;

/**
 * Shows either add location view or location selected view.
 * The view contains location text with location icon and remove icon.
 * Use the {@link LocationAddFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LocationAddFragment extends Fragment implements OnLocationSearchListener {
    private static final String ARG_LATITUDE = "latitude";
    private static final String ARG_LONGITUDE = "longitude";
    private static final String ARG_LOCATION_NAME = "location_name";
    private static final String ARG_LOCATION_ID = "location_id";

    private static final String ARG_DARK = "dark";   // show in dark background theme

    private Boolean mDark;

    private Location mLocation;     // selected location

    // UI components
    private View mLocationView;
    private ImageView mLocationIcon;
    private TextView mLocationText;
    private ImageView mRemoveIcon;

    private OnLocationInteractionListener mListener;

    public LocationAddFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using given location parameters.
     *
     * @param dark set true to use dark background theme, false as default.
     * @return A new instance of fragment LocationAddFragment.
     */
    public static LocationAddFragment newInstance(boolean dark,
                                                  double latitude, double longitude,
                                                  String locationName, Integer locationId) {
        LocationAddFragment fragment = new LocationAddFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_DARK, dark);
        args.putDouble(ARG_LATITUDE, latitude);
        args.putDouble(ARG_LONGITUDE, longitude);
        args.putString(ARG_LOCATION_NAME, locationName);
        // An absent id is simply not stored, so onCreate reads it back as 0 and turns 0 into a
        // null id.
        if (locationId != null) {
            args.putInt(ARG_LOCATION_ID, locationId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static LocationAddFragment newInstance(boolean dark) {
        LocationAddFragment fragment = new LocationAddFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_DARK, dark);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mDark = args.getBoolean(ARG_DARK);

            // Only the location overload stores coordinates, so a fragment from
            // newInstance(boolean) starts with no selection and shows the add view.
            if (args.containsKey(ARG_LATITUDE) && args.containsKey(ARG_LONGITUDE)) {
                double latitude = args.getDouble(ARG_LATITUDE);
                double longitude = args.getDouble(ARG_LONGITUDE);
                String locationName = args.getString(ARG_LOCATION_NAME);
                // getInt returns 0 when the key is missing, which is why 0 means "no id" below; a
                // real id of 0 would be lost the same way.
                int locationId = args.getInt(ARG_LOCATION_ID);

                mLocation = new Location(latitude, longitude, null, locationName, (locationId == 0) ? null : locationId);
            }
            else {
                mLocation = null;
            }
        }
        else {
            mLocation = null;
            // Without arguments the fragment defaults to the dark theme, while
            // newInstance(boolean) can turn it off.
            mDark = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLocationView = inflater.inflate(R.layout.fragment_location_add, container, false);

        mLocationIcon = (ImageView) mLocationView.findViewById(R.id.imageLocationIcon);
        mLocationText = (TextView) mLocationView.findViewById(R.id.textLocation);
        mRemoveIcon = (ImageView) mLocationView.findViewById(R.id.imageRemoveLocation);

        mLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLocation();
            }
        });

        mRemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeLocation();
            }
        });

        // This must run after the three views are found, since configureLocation dereferences all
        // of them.
        configureLocation();

        return mLocationView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any context that lacks the interface fails at once instead of leaving
        // clicks to do nothing.
        if (context instanceof OnLocationInteractionListener) {
            mListener = (OnLocationInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLocationInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detach do not call into a finished activity; every caller checks
        // for null.
        mListener = null;
    }

    @Override
    public void onLocationSearch() {

    }

    @Override
    public void onLocationSelected(Location location) {
        // The selection is stored before the host is told, so the view already shows it if the
        // host reacts.
        mLocation = location;
        configureLocation();
        if (mListener != null) {
            mListener.onLocationSelected(location);
        }
    }

    /**
     * Handle location being selected, either by user selecting a location from search
     * or by providing preselected location from the start.
     * If location is available, change the view to selected mode.
     * Otherwise, show add view.
     */
    void configureLocation() {
        // Both branches set text color, background and icon, so either state fully replaces the
        // other and the view can switch back and forth.
        if (mLocation != null) {
            // Selected location
            mLocationText.setText(mLocation.location_name);
            mRemoveIcon.setVisibility(View.VISIBLE);

            // The close icon gets themed drawables only here, because it is hidden in the add
            // state.
            if (mDark) {
                mLocationText.setTextColor(getResources().getColor(R.color.cadet));
                mLocationView.setBackgroundResource(R.drawable.location_selected_dark_rounded_rect);
                mLocationIcon.setImageResource(R.drawable.icon_location_dark);
                mRemoveIcon.setImageResource(R.drawable.icon_close_location_dark);
            }
            else {
                mLocationText.setTextColor(getResources().getColor(R.color.white));
                mLocationView.setBackgroundResource(R.drawable.location_selected_rounded_rect);
                mLocationIcon.setImageResource(R.drawable.icon_location);
                mRemoveIcon.setImageResource(R.drawable.icon_close_location);
            }
        }
        else {
            // Add new location
            mLocationText.setText(R.string.edit_location);
            mLocationText.setTextColor(getResources().getColor(R.color.white));
            mLocationView.setBackgroundResource(R.drawable.location_add_rounded_rect);
            mLocationIcon.setImageResource(R.drawable.icon_location);

            mRemoveIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Ask the listener to let user search for location.
     */
    public void searchLocation() {
        if (mListener != null) {
            // The fragment passes itself so the search result comes back through
            // onLocationSelected.
            mListener.onLocationSearch(LocationAddFragment.this);
        }
    }

    /**
     * Remove already selected location, if any.
     */
    public void removeLocation() {
        // The host is told before the local state is cleared; removing with nothing selected still
        // notifies it.
        if (mListener != null) {
            mListener.onLocationRemoved();
        }

        mLocation = null;
        configureLocation();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnLocationInteractionListener {
        void onLocationSearch(OnLocationSearchListener listener);
        void onLocationRemoved();
        void onLocationSelected(Location location);
    }
}
