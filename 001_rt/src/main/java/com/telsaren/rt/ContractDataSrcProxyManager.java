/*
 * Creates ContractTermsProxy objects and registers them in the base class container. onUpdate
 * passes each contract update to every registered proxy.
 */
package com.telsaren.rt;

class ContractDataSrcProxyManager extends DataSrcBaseProxyManager<ContractTermsDataSource, ContractTermsProxy>
{

	ContractDataSrcProxyManager()
	{
		super();
	}

	ContractTermsProxy makeProxy(ContractTermsDataSource dataSrc, OptionsGreeks optGreeksObj)
	{

		ContractTermsProxy proxy = new ContractTermsProxy(dataSrc, optGreeksObj);

		// Returns null when addProxy does not accept the new proxy.
		return addProxy(proxy)
				? proxy
				: null;

	}

	@Override
	void cancelProxy(final ContractTermsProxy proxy)
	{
		removeProxy(proxy);
	}

	boolean onUpdate(ContractData data, RT_Message msg)
	{
		boolean isUpdated = false;

		// Every proxy is called, even after one has reported an update. The result is true if any
		// proxy reported one.
		for(ContractTermsProxy proxy : getProxyContainer())
		{
			if (proxy.onUpdate(data, msg))
			{
				isUpdated = true;
			}
		}

		return isUpdated;
	}
}
