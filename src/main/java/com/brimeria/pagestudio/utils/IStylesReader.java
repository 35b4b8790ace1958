package com.brimeria.pagestudio.utils;

import com.brimeria.client.IHost;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.List;

/**
 * Reads the CSS classes that a site offers to overlays.
 */
public interface IStylesReader {

	/**
	 * @return one entry per CSS rule of the stylesheet this reader was made for
	 * @throws ResourceException when the stylesheet cannot be read
	 */
	public List<StyleEntry> getSiteOverlayStyles(Mediasurface ms, SecurityContextHandle ctx, IHost host)
		throws AuthorizationException, ResourceException;
}
