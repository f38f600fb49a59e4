/*
 * Proxy for a data source that makes its own request. DataSrcProxyManager calls these two hooks on
 * every registered proxy when data or the stale state changes.
 */
package com.telsaren.rt;

abstract class DataSrcProxy<DataSrcType extends DataSource<DataType>, DataType extends OptGreeksData>
    extends
        DataSrcProxyBase<DataSrcType, DataType>
{
    DataSrcProxy(DataSrcType dataSrc, OptionsGreeks optGreeks)
    {
        super(dataSrc, optGreeks);
    }

    abstract void onUpdate(DataType data, RT_Message msg);

    abstract void onStaleUpdate();
}
