/*
 * Reads records from meters that may keep each logical record in two raw slots, and works out on
 * first use which layout the meter has. readRecordHeader probes the last raw slot to set
 * protocolType, then scales the reported count to match. readRecordForUser triggers that probe
 * when needed, maps a logical index to its raw slot and reads through readAt.
 */
package app.meter;

import app.common.MeterUtils;
import app.bluetooth.BaseConnection;
import app.model.MeterUser;
import app.record.MeterRecord;
import app.record.RecordHeader;
import app.record.ValueRecord;

/**
 * 分頁讀取：每頁兩筆
 */
public class RecordPagingCommand extends MeterCommand
{
    /**
     * -1 means not yet detected, 1 means one raw slot per record, and 2 means paired slots. It
     * stays -1 after a header with zero records.
     */
    public int protocolType = -1;

    @Override
    public MeterRecord readRecordForUser(int recordNumber, MeterUser user)
    {
        if (protocolType==-1) {
            this.readRecordHeader(user);
        }
        // Any type other than 1 uses paired slots: logical record 3 is read from raw slot 6, and
        // its companion sits in slot 7.
        if (protocolType!=1) {
            recordNumber*=2;
        }
        MeterRecord record = this.readAt(recordNumber, user);

        if (protocolType==2) {
            ValueRecord pagingRecord;
            int total;
            if (record instanceof ValueRecord) {
                pagingRecord = (ValueRecord) record;
                total = (int) pagingRecord.value;
            } else {
                // If the even slot isn't a ValueRecord, the odd slot is read. The even record is
                // returned as it is when the odd one isn't a ValueRecord or holds 0xFFFF.
                MeterRecord nextRecord = this.readAt(recordNumber + 1, user);
                if (nextRecord instanceof ValueRecord) {
                    pagingRecord = (ValueRecord) nextRecord;
                    total = (int) pagingRecord.value;
                    if (total == 0xFFFF) {
                        return record;
                    }
                } else {
                    return record;
                }
            }
            pagingRecord.setValue(total);
        }
        return record;
    }

    @Override
    public RecordHeader readRecordHeader(MeterUser user)
    {
        RecordHeader recordHeader = super.readRecordHeader(user);
        if (recordHeader.recordCount==0) {
            return recordHeader;
        }
        if (protocolType==-1) {
            MeterRecord record = this.readAt(recordHeader.recordCount-1, user);
            if (record instanceof ValueRecord) {
                protocolType=2;
            }
            else {
                protocolType=1;
            }
        }
        // With paired slots the count is divided by two, rounding down: 10 raw records give 5 with
        // last index 4, and 7 give 3.
        int limitCount = recordHeader.recordCount;
        if (protocolType !=1) {
            limitCount /= 2;
        }
        return new RecordHeader(recordHeader.rawData, (MeterUser) recordHeader.user, limitCount, limitCount-1);
    }

    public final MeterRecord readAt(int recordNumber, MeterUser user) {
        MeterRecord record;
        int[] staticData;
        int[] dynamicData;
        // Each raw slot costs two exchanges, static then dynamic, and both replies are parsed
        // together as one value record.
        checkUserPermission(user);

        staticData = connection.sendAndReceive( MeterUtils.staticRecordRequest(recordNumber, user) );
        dynamicData = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );

        record = MeterUtils.parseValueRecord(user, staticData, dynamicData, false);

        return record;
    }

    public RecordPagingCommand(BaseConnection blt, int deviceFamilyCode, int meterModel_11N,int timeout1,int timeout2,int retryTimes)
    {
        super(blt,deviceFamilyCode,meterModel_11N,timeout1,timeout2,retryTimes);

    }
}
