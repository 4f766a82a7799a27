/*
 * Base for paged API requests that page by a numeric offset. Only refresh adds an offset, set to
 * the current itemCount; reload and more send just the base parameters from createParams, which
 * subclasses may extend.
 */
package app.tumblr.timeline;

import java.util.ArrayList;
import java.util.List;

import app.core.ApiConfig;
import app.core.PagedList;
import app.core.StringPair;

public abstract class OffsetRequest extends PagedList {
	protected ApiConfig token;

	protected OffsetRequest(ApiConfig token) {
		this.token = token;
	}
	
	@Override
	protected List getRefreshItems() {
		List uriParams = createParams();
		uriParams.add(new StringPair("offset", "" + itemCount));
		return uriParams;
	}

	@Override
	protected List getReloadItems() {
		return createParams();
	}

	@Override
	protected List getMoreItems() {
		return createParams();
	}
	
	protected List createParams() {
		return new ArrayList();
	}
}
