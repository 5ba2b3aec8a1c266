/*
 * Builds its view in code rather than from a layout file: a single ImageView showing the launcher
 * icon over the primary colour. MainActivity places it over the web view and removes it when
 * loading ends.
 */
package pt.impresa.sic.agarraamusica;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Covers the web view with the app colour and icon while the config and the page load.
 */
public class SplashFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(inflater.getContext());
        view.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));
        view.setImageResource(R.mipmap.ic_launcher);
        // CENTER draws the icon at its own size without scaling, so it looks the same on phones
        // and tablets.
        view.setScaleType(ImageView.ScaleType.CENTER);
        // Takes the touches, so the page below can't be used while it is covered.
        view.setClickable(true);
        return view;
    }
}
