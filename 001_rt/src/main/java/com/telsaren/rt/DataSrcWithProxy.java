/*
 * Base for self-requesting sources that keep proxies. Subclasses supply cancelProxy, isEmpty and
 * getData.
 */
package com.telsaren.rt;

abstract class DataSrcWithProxy
    <
        DataSrcType extends DataSourceBase<DataType>,
        DataSrcProxyType extends DataSrcProxyBase<DataSrcType, DataType>,
        DataType extends OptGreeksData
    >
    extends DataSource<DataType>
{
    DataSrcWithProxy(RT_Consumer cons, String key)
    {
        super(cons, key);
    }

    /**
     * The base version makes no request and returns null; subclasses that hand out proxies must
     * override it.
     */
    DataSrcProxyType requestProxy(String svcname, OptionsGreeks optGreeksObj) { return null;}

    abstract void cancelProxy(DataSrcProxyType proxy);

    @Override
    abstract boolean isEmpty();

    @Override
    abstract boolean getData(DataType data, RT_Message msg);
}
