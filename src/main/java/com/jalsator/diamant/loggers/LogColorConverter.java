package com.jalsator.diamant.loggers;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase;

import org.slf4j.Marker;

/*
 * Picks an ANSI foreground color code per log level, or green for events with the GREEN marker.
 */
public class LogColorConverter extends ForegroundCompositeConverterBase<ILoggingEvent> {
	
	/**
	 * The codes are ANSI SGR parameters. The marker check runs first, so it overrides the level
	 * color.
	 */
	protected String getColorCode(ILoggingEvent event) {
		
		if (isGreen(event)) {
			return "32";
		}
		
		switch (event.getLevel().toInt()) {
			
		case Level.ERROR_INT: // bold red
			return "1;31";
			
		case Level.WARN_INT: // red
			return "31";
			
		case Level.INFO_INT: // blue
			return "34";
			
		// TRACE and any other level also fall through to this case.
		case Level.DEBUG_INT: // default color
		default:
			return "39";
		}
	}
	
	private boolean isGreen(ILoggingEvent event) {
		Marker m = event.getMarker();
		// The marker is matched by name, so this must equal the name GenericLogger passes to
		// MarkerFactory.
		return m != null && "GREEN".equals(m.getName());
	}
	
	@Override
	protected String getForegroundColorCode(ILoggingEvent event) {
		return getColorCode(event);
	}
}
