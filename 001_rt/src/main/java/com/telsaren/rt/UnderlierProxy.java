/*
 * Forwards underlier data updates and stale notices from an UnderlierDataSource to the attached
 * OptionsGreeks, and asks the data source to drop this proxy on cancel.
 */
package com.telsaren.rt;

class UnderlierProxy extends DataSrcProxy<UnderlierDataSource, UnderlierData> {
	UnderlierProxy(UnderlierDataSource dataSrc, OptionsGreeks optGreeks) {
		super(dataSrc, optGreeks);
	}

	@Override
	void onStaleUpdate() {
		if (hasOptionsGreeks())
			getOptionsGreeks().onStaleUpdate(this);
	}

	@Override
	void cancel() {
		if ( hasDataSrc() )
			getDataSrc().cancelProxy( this );
	}

	@Override
	void onUpdate(UnderlierData data, RT_Message msg) {
		if (hasOptionsGreeks())
			getOptionsGreeks().onUpdate(data, msg);
	}

	
}
