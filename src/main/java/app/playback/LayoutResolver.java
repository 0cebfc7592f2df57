package app.playback;

import io.brararen.domain.model.Layout;
import io.brararen.network.api.ScreenDisplayData;

/**
 * Turns screen display data from the API into a {@link Layout}.
 */
public interface LayoutResolver {

    /**
     * Convert a {@link ScreenDisplayData} API model to a {@link Layout}.
     *
     * @param data screen display data from the API
     * @return the layout built from the data
     */
    Layout toLayout(ScreenDisplayData data);
}
