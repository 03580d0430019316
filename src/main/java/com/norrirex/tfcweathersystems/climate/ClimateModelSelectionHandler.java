/*
 * Handles TFC's climate model selection event by replacing the chosen model with a weather-aware
 * wrapper, but only when that wrapper can be sent over the network. The chosen model's type must
 * be registered, and the delegate codec must encode and decode it without error. In every failing
 * case the event's model is left as it was, so weather adjustments are absent apart from a logged
 * error.
 */
package com.norrirex.tfcweathersystems.climate;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;

import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.ClimateModels;
import net.dries007.tfc.util.events.SelectClimateModelEvent;

/**
 * Selects the wrapped runtime climate model when the selected model can be serialized.
 */
public final class ClimateModelSelectionHandler {
    private ClimateModelSelectionHandler() {
    }

    public static void onSelectClimateModel(SelectClimateModelEvent event) {
        final ClimateModel selected = event.getModel();
        // Already wrapped; wrapping it again would throw, since the wrapper constructor rejects
        // nesting.
        if (selected instanceof WeatherAwareClimateModel) {
            return;
        }
        if (selected.type() == null || ClimateModels.REGISTRY.getKey(selected.type()) == null) {
            TFCWeatherSystems.LOGGER.error("Climate model {} has no registered TFC model type; retaining it without weather temperature/wind decoration", selected.getClass().getName());
            return;
        }
        final WeatherAwareClimateModel decorated = new WeatherAwareClimateModel(selected);
        try {
            DelegateClimateModelCodec.verifyRoundTrip(decorated);
        } catch (RuntimeException | LinkageError invalidEncoding) {
            TFCWeatherSystems.LOGGER.error("Climate model {} is registered but its TFC network codec cannot round-trip it; retaining the addon model without weather temperature/wind decoration", selected.getClass().getName(), invalidEncoding);
            return;
        }
        event.setModel(decorated);
    }
}
