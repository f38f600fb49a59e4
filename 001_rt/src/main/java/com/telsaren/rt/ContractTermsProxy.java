/*
 * Links one OptionsGreeks object to a shared ContractTermsDataSource. Key, expiry and underlier
 * reads go through to the source, and contract updates go on to the OptionsGreeks object; with no
 * source these reads return "" or -1.
 */
package com.telsaren.rt;

class ContractTermsProxy
    extends DataSrcProxyBase<ContractTermsDataSource, OptGreeksData>
{
    ContractTermsProxy(ContractTermsDataSource dataSrc,
                       OptionsGreeks optGreeks)
    {
        super(dataSrc, optGreeks);
    }

    void setKey(String val)
    {
        if (hasDataSrc())
        {
            getDataSrc().setKey(val);
        }
    }

    @Override
    String getKey()
    {
        return hasDataSrc() ? getDataSrc().getKey() : "";
    }

    @Override
    void cancel()
    {
        if (hasDataSrc())
        {
            // The source's proxy manager removes this proxy and, if it was the last one, cancels
            // the source.
            getDataSrc().cancelProxy(this);
        }
    }

    boolean onUpdate(ContractData ctData, RT_Message msg)
    {
        // Without an OptionsGreeks object the update is dropped and reported as not applied.
        return hasOptionsGreeks() ? getOptionsGreeks().onUpdate(ctData, msg) : false;
    }

    int getExpirationDaysTo()
    {
        return hasDataSrc() ? getDataSrc().getExpirationDaysTo() : -1;
    }

    String getUnderlyingSecurity()
    {
        return hasDataSrc() ? getDataSrc().getUnderlyingSecurity() : "";
    }

}
