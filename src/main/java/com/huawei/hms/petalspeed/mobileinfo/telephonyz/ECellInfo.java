/*
 * Converts Android telephony readings into the app's DataCellInfo and DataSignalStrength beans,
 * one radio family at a time. Each enum constant implements five parsers: cell identity from a
 * CellInfo, identity from a legacy CellLocation, signal from a CellInfo, signal from the first
 * per-family entry of a SignalStrength, and signal from a SignalStrength without cell lists. The
 * static entry points pick a constant either by the CellInfo's runtime class (typeOf) or by a
 * TelephonyManager network type (fromType). They then run that constant's parser and stamp the
 * result with a network type and a network mode from MobileInfoManager's connectivity helper. When
 * the caller's network type and the cell's class belong to different families, the cell wins and
 * the constant's own network type is recorded.
 */
package com.huawei.hms.petalspeed.mobileinfo.telephonyz;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.huawei.hms.petalspeed.mobileinfo.api.MobileInfoManager;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataCellInfo;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataSignalStrength;
import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;
import com.huawei.hms.petalspeed.speedtest.common.utils.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Maps Android cell and signal objects onto DataCellInfo and DataSignalStrength, with one constant
 * per radio family. The first constructor argument becomes type and is copied into every result
 * object. The second is the TelephonyManager network type of that family. It is recorded when the
 * caller's type disagrees with the cell's class.
 */
public enum ECellInfo {
    TYPE_GSM(21, TelephonyManager.NETWORK_TYPE_GSM) {
        @Override
        public DataCellInfo parseCellInfo(CellInfo cellInfo) {
            // A CellInfo of another family, or null, fails instanceof and yields an object built
            // from type 21 alone, so callers get a value instead of an exception.
            if (!(cellInfo instanceof CellInfoGsm)) {
                return newDataCellInfo();
            }
            CellIdentityGsm cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
            // LAC and CID fill the constructor's area and cell slots; CID is copied into ci as
            // well, and PSC, ARFCN, MCC and MNC come straight from the identity.
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, cellIdentity.getLac(), cellIdentity.getCid());
            dataCellInfo.setCi(cellIdentity.getCid());
            dataCellInfo.setPsc(cellIdentity.getPsc());
            dataCellInfo.setArfcn(cellIdentity.getArfcn());
            dataCellInfo.setMcc(cellIdentity.getMcc());
            dataCellInfo.setMnc(cellIdentity.getMnc());
            return dataCellInfo;
        }

        @Override
        public DataCellInfo parseCellLocation(CellLocation cellLocation) {
            // Only a GsmCellLocation is accepted here; a CdmaCellLocation or null yields the bare
            // GSM object.
            if (!(cellLocation instanceof GsmCellLocation)) {
                return newDataCellInfo();
            }
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            // The legacy location exposes only LAC and CID, so PSC, ARFCN, MCC and MNC are not set
            // on this path.
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, lac, cid);
            dataCellInfo.setCi(cid);
            return dataCellInfo;
        }

        @Override
        public DataSignalStrength parseSignalStrength(SignalStrength signalStrength) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            // getCellSignalStrengths filters readings by class, so a phone camped on another
            // family gives an empty list and the bare object; with several GSM entries only the
            // first is used. signalStrength must not be null here.
            List<CellSignalStrengthGsm> cellSignalStrengths = signalStrength.getCellSignalStrengths(CellSignalStrengthGsm.class);
            if (cellSignalStrengths.isEmpty()) {
                return newDataSignalStrength;
            }
            return fillGsmSignal(cellSignalStrengths.get(0), newDataSignalStrength);
        }

        @Override
        public DataSignalStrength parseCellSignalStrength(CellInfo cellInfo) {
            // There is no instanceof check, so a non-GSM CellInfo throws ClassCastException.
            // toDataSignalStrength avoids this by choosing the constant with typeOf on the same
            // object.
            return fillGsmSignal(((CellInfoGsm) cellInfo).getCellSignalStrength(), newDataSignalStrength());
        }

        // Shared by both GSM signal paths: the dBm reading is stored as rssi, the level comes from
        // CellInfoCompat rather than the platform getter, and ASU is stored as reported.
        private DataSignalStrength fillGsmSignal(CellSignalStrengthGsm cellSignalStrengthGsm, DataSignalStrength dataSignalStrength) {
            int dbm = cellSignalStrengthGsm.getDbm();
            int level = CellInfoCompat.getLevel(cellSignalStrengthGsm);
            int asuLevel = cellSignalStrengthGsm.getAsuLevel();
            dataSignalStrength.setRssi(dbm);
            dataSignalStrength.setLevel(level);
            dataSignalStrength.setAsu(asuLevel);
            return dataSignalStrength;
        }

        // Reads legacy SignalStrength getters by name through reflection. The setters run one
        // after another, so if getAsuLevel is missing, rssi and level are already filled when the
        // exception is caught and logged, and the partly filled object is returned.
        private DataSignalStrength fillGsmSignalFromSignalStrength(SignalStrength signalStrength, DataSignalStrength dataSignalStrength) {
            try {
                dataSignalStrength.setRssi((Integer) signalStrength.getClass().getMethod("getDbm").invoke(signalStrength));
                dataSignalStrength.setLevel(CellInfoCompat.getSignalLevel(signalStrength));
                dataSignalStrength.setAsu((Integer) signalStrength.getClass().getMethod("getAsuLevel").invoke(signalStrength));
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                LogManager.i(ECellInfo.TAG, "getSignalData:  getSignalData  failed !!!");
            }
            return dataSignalStrength;
        }

        // The GSM no-cell path reads nothing from its argument and returns only the type.
        @Override
        public DataSignalStrength parseSignalStrengthNoCell(SignalStrength signalStrength) {
            return newDataSignalStrength();
        }
    },
    TYPE_CDMA(22, TelephonyManager.NETWORK_TYPE_CDMA) {
        @Override
        public DataCellInfo parseCellInfo(CellInfo cellInfo) {
            if (!(cellInfo instanceof CellInfoCdma)) {
                return newDataCellInfo();
            }
            CellIdentityCdma cellIdentity = ((CellInfoCdma) cellInfo).getCellIdentity();
            int systemId = cellIdentity.getSystemId();
            int basestationId = cellIdentity.getBasestationId();
            // The constructor's two identity slots take system ID and base station ID here, where
            // the GSM-style families pass LAC and CID; SID, NID and BID are also stored in their
            // own CDMA fields.
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, systemId, basestationId);
            dataCellInfo.setCdmaBid(cellIdentity.getBasestationId());
            dataCellInfo.setCdmaNid(cellIdentity.getNetworkId());
            dataCellInfo.setCdmaSid(cellIdentity.getSystemId());
            return dataCellInfo;
        }

        @Override
        public DataCellInfo parseCellLocation(CellLocation cellLocation) {
            // CDMA wants a CdmaCellLocation; a GsmCellLocation gives the bare CDMA object, the
            // mirror image of every other radio family.
            if (!(cellLocation instanceof CdmaCellLocation)) {
                return newDataCellInfo();
            }
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
            int systemId = cdmaCellLocation.getSystemId();
            int baseStationId = cdmaCellLocation.getBaseStationId();
            int networkId = cdmaCellLocation.getNetworkId();
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, systemId, baseStationId);
            dataCellInfo.setCdmaBid(baseStationId);
            dataCellInfo.setCdmaNid(networkId);
            dataCellInfo.setCdmaSid(systemId);
            return dataCellInfo;
        }

        @Override
        public DataSignalStrength parseSignalStrength(SignalStrength signalStrength) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            List<CellSignalStrengthCdma> cellSignalStrengths = signalStrength.getCellSignalStrengths(CellSignalStrengthCdma.class);
            if (cellSignalStrengths.isEmpty()) {
                return newDataSignalStrength;
            }
            return fillCdmaSignal(cellSignalStrengths.get(0), newDataSignalStrength);
        }

        @Override
        public DataSignalStrength parseCellSignalStrength(CellInfo cellInfo) {
            // Casts without a check, like the GSM variant, so only a CellInfoCdma may be passed.
            return fillCdmaSignal(((CellInfoCdma) cellInfo).getCellSignalStrength(), newDataSignalStrength());
        }

        // The CDMA Ec/Io goes into the evdoEcio field and the EVDO SNR into sinr, next to dBm as
        // rssi, level and ASU.
        private DataSignalStrength fillCdmaSignal(CellSignalStrengthCdma cellSignalStrengthCdma, DataSignalStrength dataSignalStrength) {
            int dbm = cellSignalStrengthCdma.getDbm();
            int evdoSnr = cellSignalStrengthCdma.getEvdoSnr();
            int level = CellInfoCompat.getLevel(cellSignalStrengthCdma);
            int asuLevel = cellSignalStrengthCdma.getAsuLevel();
            dataSignalStrength.setEvdoEcio(cellSignalStrengthCdma.getCdmaEcio());
            dataSignalStrength.setRssi(dbm);
            dataSignalStrength.setSinr(evdoSnr);
            dataSignalStrength.setLevel(level);
            dataSignalStrength.setAsu(asuLevel);
            return dataSignalStrength;
        }

        // Same reflective pattern as the GSM helper with two more getters; a failure on
        // getCdmaEcio leaves rssi, level and asu set, but evdoEcio and sinr untouched.
        private DataSignalStrength fillCdmaSignalFromSignalStrength(SignalStrength signalStrength, DataSignalStrength dataSignalStrength) {
            try {
                dataSignalStrength.setRssi((Integer) signalStrength.getClass().getMethod("getDbm").invoke(signalStrength));
                dataSignalStrength.setLevel(CellInfoCompat.getSignalLevel(signalStrength));
                dataSignalStrength.setAsu((Integer) signalStrength.getClass().getMethod("getAsuLevel").invoke(signalStrength));
                dataSignalStrength.setEvdoEcio((Integer) signalStrength.getClass().getMethod("getCdmaEcio").invoke(signalStrength));
                dataSignalStrength.setSinr((Integer) signalStrength.getClass().getMethod("getEvdoSnr").invoke(signalStrength));
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                LogManager.i(ECellInfo.TAG, "getSignalData:  getSignalData  failed !!!");
            }
            return dataSignalStrength;
        }

        @Override
        public DataSignalStrength parseSignalStrengthNoCell(SignalStrength signalStrength) {
            // Unlike GSM, the CDMA no-cell path does call its reflective reader, so the result may
            // be partly filled.
            return fillCdmaSignalFromSignalStrength(signalStrength, newDataSignalStrength());
        }
    },
    TYPE_WCDMA(31, TelephonyManager.NETWORK_TYPE_UMTS) {
        @Override
        public DataCellInfo parseCellInfo(CellInfo cellInfo) {
            if (!(cellInfo instanceof CellInfoWcdma)) {
                return newDataCellInfo();
            }
            CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, cellIdentity.getLac(), cellIdentity.getCid());
            dataCellInfo.setCi(cellIdentity.getCid());
            dataCellInfo.setPsc(cellIdentity.getPsc());
            dataCellInfo.setMcc(cellIdentity.getMcc());
            dataCellInfo.setMnc(cellIdentity.getMnc());
            // The UARFCN is stored in the same arfcn field that GSM fills with its ARFCN; the type
            // value 31 tells the two apart.
            dataCellInfo.setArfcn(cellIdentity.getUarfcn());
            return dataCellInfo;
        }

        @Override
        public DataCellInfo parseCellLocation(CellLocation cellLocation) {
            // WCDMA, TD-SCDMA, LTE and NR all read GsmCellLocation, the same class the GSM
            // constant accepts.
            if (!(cellLocation instanceof GsmCellLocation)) {
                return newDataCellInfo();
            }
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, lac, cid);
            dataCellInfo.setCi(cid);
            return dataCellInfo;
        }

        @Override
        public DataSignalStrength parseSignalStrength(SignalStrength signalStrength) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            // Only the first CellSignalStrengthWcdma is used; an empty list returns the bare
            // object.
            List<CellSignalStrengthWcdma> cellSignalStrengths = signalStrength.getCellSignalStrengths(CellSignalStrengthWcdma.class);
            if (cellSignalStrengths.isEmpty()) {
                return newDataSignalStrength;
            }
            return fillWcdmaSignal(cellSignalStrengths.get(0), newDataSignalStrength);
        }

        @Override
        public DataSignalStrength parseCellSignalStrength(CellInfo cellInfo) {
            return fillWcdmaSignal(((CellInfoWcdma) cellInfo).getCellSignalStrength(), newDataSignalStrength());
        }

        private DataSignalStrength fillWcdmaSignal(CellSignalStrengthWcdma cellSignalStrengthWcdma, DataSignalStrength dataSignalStrength) {
            int dbm = cellSignalStrengthWcdma.getDbm();
            int level = CellInfoCompat.getLevel(cellSignalStrengthWcdma);
            int asuLevel = cellSignalStrengthWcdma.getAsuLevel();
            dataSignalStrength.setRssi(dbm);
            dataSignalStrength.setLevel(level);
            dataSignalStrength.setAsu(asuLevel);
            return dataSignalStrength;
        }

        // Adds the WCDMA RSCP through a reflective getWcdmaRscp call after the common three; if
        // that method is missing, wcdmaRscp stays unset while the earlier fields keep their
        // values.
        private DataSignalStrength fillWcdmaSignalFromSignalStrength(SignalStrength signalStrength, DataSignalStrength dataSignalStrength) {
            try {
                dataSignalStrength.setRssi((Integer) signalStrength.getClass().getMethod("getDbm").invoke(signalStrength));
                dataSignalStrength.setLevel(CellInfoCompat.getSignalLevel(signalStrength));
                dataSignalStrength.setAsu((Integer) signalStrength.getClass().getMethod("getAsuLevel").invoke(signalStrength));
                dataSignalStrength.setWcdmaRscp((Integer) signalStrength.getClass().getMethod("getWcdmaRscp").invoke(signalStrength));
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                LogManager.i(ECellInfo.TAG, "getSignalData:  getSignalData  failed !!!");
            }
            return dataSignalStrength;
        }

        // WCDMA and CDMA are the families whose no-cell path reads legacy getters; GSM, TD-SCDMA,
        // LTE and NR return only the type.
        @Override
        public DataSignalStrength parseSignalStrengthNoCell(SignalStrength signalStrength) {
            return fillWcdmaSignalFromSignalStrength(signalStrength, newDataSignalStrength());
        }
    },
    TYPE_TD_SCDMA(32, TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
        @Override
        public DataCellInfo parseCellInfo(CellInfo cellInfo) {
            if (!(cellInfo instanceof CellInfoTdscdma)) {
                return newDataCellInfo();
            }
            CellIdentityTdscdma cellIdentity = ((CellInfoTdscdma) cellInfo).getCellIdentity();
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, cellIdentity.getLac(), cellIdentity.getCid());
            dataCellInfo.setCi(cellIdentity.getCid());
            // The TD-SCDMA identity offers MCC and MNC only as strings; they are converted through
            // StringUtil with Integer.MIN_VALUE passed as the default.
            dataCellInfo.setMnc(StringUtil.stringToInteger(cellIdentity.getMncString(), Integer.MIN_VALUE));
            dataCellInfo.setMcc(StringUtil.stringToInteger(cellIdentity.getMccString(), Integer.MIN_VALUE));
            dataCellInfo.setArfcn(cellIdentity.getUarfcn());
            return dataCellInfo;
        }

        @Override
        public DataCellInfo parseCellLocation(CellLocation cellLocation) {
            if (!(cellLocation instanceof GsmCellLocation)) {
                return newDataCellInfo();
            }
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, lac, cid);
            dataCellInfo.setCi(cid);
            return dataCellInfo;
        }

        @Override
        public DataSignalStrength parseSignalStrength(SignalStrength signalStrength) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            List<CellSignalStrengthTdscdma> cellSignalStrengths = signalStrength.getCellSignalStrengths(CellSignalStrengthTdscdma.class);
            if (cellSignalStrengths.isEmpty()) {
                return newDataSignalStrength;
            }
            return fillTdscdmaSignal(cellSignalStrengths.get(0), newDataSignalStrength);
        }

        @Override
        public DataSignalStrength parseCellSignalStrength(CellInfo cellInfo) {
            return fillTdscdmaSignal(((CellInfoTdscdma) cellInfo).getCellSignalStrength(), newDataSignalStrength());
        }

        // TD-SCDMA RSCP is written into the rsrp field, so for type 32 rsrp holds an RSCP reading.
        private DataSignalStrength fillTdscdmaSignal(CellSignalStrengthTdscdma cellSignalStrengthTdscdma, DataSignalStrength dataSignalStrength) {
            int dbm = cellSignalStrengthTdscdma.getDbm();
            int rscp = cellSignalStrengthTdscdma.getRscp();
            int level = CellInfoCompat.getLevel(cellSignalStrengthTdscdma);
            int asuLevel = cellSignalStrengthTdscdma.getAsuLevel();
            dataSignalStrength.setRssi(dbm);
            dataSignalStrength.setRsrp(rscp);
            dataSignalStrength.setLevel(level);
            dataSignalStrength.setAsu(asuLevel);
            return dataSignalStrength;
        }

        @Override
        public DataSignalStrength parseSignalStrengthNoCell(SignalStrength signalStrength) {
            return newDataSignalStrength();
        }
    },
    TYPE_LTE(4, TelephonyManager.NETWORK_TYPE_LTE) {
        @Override
        public DataCellInfo parseCellInfo(CellInfo cellInfo) {
            if (!(cellInfo instanceof CellInfoLte)) {
                return newDataCellInfo();
            }
            CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
            // LTE puts TAC and CI in the constructor's area and cell slots and also copies CI into
            // eci.
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, cellIdentity.getTac(), cellIdentity.getCi());
            dataCellInfo.setEci(cellIdentity.getCi());
            // CellIdentityLte.getBands exists only from Android R (API 30), so older devices never
            // call setBands.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dataCellInfo.setBands(cellIdentity.getBands());
            }
            dataCellInfo.setPci(cellIdentity.getPci());
            dataCellInfo.setMcc(cellIdentity.getMcc());
            dataCellInfo.setMnc(cellIdentity.getMnc());
            dataCellInfo.setArfcn(cellIdentity.getEarfcn());
            return dataCellInfo;
        }

        @Override
        public DataCellInfo parseCellLocation(CellLocation cellLocation) {
            if (!(cellLocation instanceof GsmCellLocation)) {
                return newDataCellInfo();
            }
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, lac, cid);
            // For LTE the legacy CID goes into eci rather than ci.
            dataCellInfo.setEci(cid);
            return dataCellInfo;
        }

        @Override
        public DataSignalStrength parseSignalStrength(SignalStrength signalStrength) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            List<CellSignalStrengthLte> cellSignalStrengths = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
            if (cellSignalStrengths.isEmpty()) {
                return newDataSignalStrength;
            }
            // Only the first LTE reading is used; the null check covers a null element in the
            // list.
            CellSignalStrengthLte cellSignalStrengthLte = cellSignalStrengths.get(0);
            if (cellSignalStrengthLte != null) {
                int rssi = cellSignalStrengthLte.getRssi();
                // non-negative values are ASU and get converted to dBm; UNAVAILABLE stays as it is
                if (rssi >= 0 && rssi != CellInfo.UNAVAILABLE) {
                    // Example: ASU 20 becomes 20*2-113 = -73. CellInfo.UNAVAILABLE is
                    // Integer.MAX_VALUE, which is non-negative, so it has to be excluded
                    // explicitly.
                    rssi = (rssi * 2) - 113;
                }
                newDataSignalStrength.setRssi(rssi);
                newDataSignalStrength.setRsrp(cellSignalStrengthLte.getRsrp());
                newDataSignalStrength.setRsrq(cellSignalStrengthLte.getRsrq());
                // RSSNR is stored as sinr, and CQI is kept in its own field.
                newDataSignalStrength.setSinr(cellSignalStrengthLte.getRssnr());
                int level = CellInfoCompat.getLevel(cellSignalStrengthLte);
                int asuLevel = cellSignalStrengthLte.getAsuLevel();
                newDataSignalStrength.setLevel(level);
                newDataSignalStrength.setAsu(asuLevel);
                newDataSignalStrength.setCqi(cellSignalStrengthLte.getCqi());
            }
            return newDataSignalStrength;
        }

        @Override
        public DataSignalStrength parseCellSignalStrength(CellInfo cellInfo) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            // As with the other families, the cast requires a CellInfoLte, which typeOf guarantees
            // in toDataSignalStrength.
            CellSignalStrengthLte cellSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();
            // getRssi is stored as returned here; the ASU-to-dBm step applies only in
            // parseSignalStrength.
            newDataSignalStrength.setRssi(cellSignalStrength.getRssi());
            newDataSignalStrength.setRsrp(cellSignalStrength.getRsrp());
            newDataSignalStrength.setRsrq(cellSignalStrength.getRsrq());
            newDataSignalStrength.setSinr(cellSignalStrength.getRssnr());
            newDataSignalStrength.setLevel(CellInfoCompat.getLevel(cellSignalStrength));
            newDataSignalStrength.setCqi(cellSignalStrength.getCqi());
            newDataSignalStrength.setAsu(cellSignalStrength.getAsuLevel());
            return newDataSignalStrength;
        }

        // Every getter is read into locals before any setter runs, so a missing method leaves none
        // of these LTE fields set, unlike the GSM, CDMA and WCDMA helpers, which fill field by
        // field.
        private DataSignalStrength fillLteSignalFromSignalStrength(SignalStrength signalStrength, DataSignalStrength dataSignalStrength) {
            try {
                int rssi = (Integer) signalStrength.getClass().getMethod("getLteRsrp").invoke(signalStrength);
                int rsrp = (Integer) signalStrength.getClass().getMethod("getLteRsrp").invoke(signalStrength);
                int rsrq = (Integer) signalStrength.getClass().getMethod("getLteRsrq").invoke(signalStrength);
                int rssnr = (Integer) signalStrength.getClass().getMethod("getLteRssnr").invoke(signalStrength);
                int level = CellInfoCompat.getSignalLevel(signalStrength);
                int cqi = (Integer) signalStrength.getClass().getMethod("getLteCqi").invoke(signalStrength);
                int asuLevel = (Integer) signalStrength.getClass().getMethod("getAsuLevel").invoke(signalStrength);
                dataSignalStrength.setRssi(rssi);
                dataSignalStrength.setRsrp(rsrp);
                dataSignalStrength.setRsrq(rsrq);
                dataSignalStrength.setSinr(rssnr);
                dataSignalStrength.setLevel(level);
                dataSignalStrength.setCqi(cqi);
                dataSignalStrength.setAsu(asuLevel);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                LogManager.w(ECellInfo.TAG, "getSignalData  fail !!");
            }
            return dataSignalStrength;
        }

        // The LTE no-cell path returns only type 4.
        @Override
        public DataSignalStrength parseSignalStrengthNoCell(SignalStrength signalStrength) {
            return newDataSignalStrength();
        }
    },
    TYPE_NR(5, TelephonyManager.NETWORK_TYPE_NR) {
        @Override
        public DataCellInfo parseCellInfo(CellInfo cellInfo) {
            if (!(cellInfo instanceof CellInfoNr)) {
                return newDataCellInfo();
            }
            // CellInfoNr declares getCellIdentity and getCellSignalStrength with the base types,
            // hence the casts to the NR classes.
            CellIdentityNr cellIdentityNr = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
            // The long NCI fills both the constructor's cell slot and nci, with TAC as the area.
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, cellIdentityNr.getTac(), cellIdentityNr.getNci());
            dataCellInfo.setNci(cellIdentityNr.getNci());
            dataCellInfo.setArfcn(cellIdentityNr.getNrarfcn());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dataCellInfo.setBands(cellIdentityNr.getBands());
            }
            dataCellInfo.setPci(cellIdentityNr.getPci());
            // NR MCC and MNC also arrive as strings and go through StringUtil with
            // Integer.MIN_VALUE as the default.
            dataCellInfo.setMcc(StringUtil.stringToInteger(cellIdentityNr.getMccString(), Integer.MIN_VALUE));
            dataCellInfo.setMnc(StringUtil.stringToInteger(cellIdentityNr.getMncString(), Integer.MIN_VALUE));
            return dataCellInfo;
        }

        @Override
        public DataCellInfo parseCellLocation(CellLocation cellLocation) {
            if (!(cellLocation instanceof GsmCellLocation)) {
                return newDataCellInfo();
            }
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            // The int CID is widened to long to match the NR identity width used by the
            // constructor and setNci.
            DataCellInfo dataCellInfo = new DataCellInfo(this.type, lac, (long) cid);
            dataCellInfo.setNci((long) cid);
            return dataCellInfo;
        }

        @Override
        public DataSignalStrength parseSignalStrength(SignalStrength signalStrength) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            // findFirst().orElse(null) takes the first NR reading, or null for an empty list,
            // which then returns the bare object.
            CellSignalStrengthNr cellSignalStrengthNr = signalStrength
                    .getCellSignalStrengths(CellSignalStrengthNr.class).stream().findFirst().orElse(null);
            if (cellSignalStrengthNr == null) {
                return newDataSignalStrength;
            }
            return fillNrSignal(cellSignalStrengthNr, newDataSignalStrength);
        }

        @Override
        public DataSignalStrength parseCellSignalStrength(CellInfo cellInfo) {
            return fillNrSignal((CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength(), newDataSignalStrength());
        }

        // The SS-RSRP reading fills both rsrp and rssi, and setNrData receives the SS triplet plus
        // the CSI RSRP, RSRQ and SINR.
        private DataSignalStrength fillNrSignal(CellSignalStrengthNr cellSignalStrengthNr, DataSignalStrength dataSignalStrength) {
            int ssRsrp = cellSignalStrengthNr.getSsRsrp();
            int ssRsrp2 = cellSignalStrengthNr.getSsRsrp();
            int ssRsrq = cellSignalStrengthNr.getSsRsrq();
            int ssSinr = cellSignalStrengthNr.getSsSinr();
            int level = CellInfoCompat.getLevel(cellSignalStrengthNr);
            int asuLevel = cellSignalStrengthNr.getAsuLevel();
            dataSignalStrength.setLevel(level);
            dataSignalStrength.setRsrp(ssRsrp2);
            dataSignalStrength.setRsrq(ssRsrq);
            dataSignalStrength.setSinr(ssSinr);
            dataSignalStrength.setRssi(ssRsrp);
            dataSignalStrength.setAsu(asuLevel);
            dataSignalStrength.setNrData(ssRsrp2, ssRsrq, ssSinr, cellSignalStrengthNr.getCsiRsrp(), cellSignalStrengthNr.getCsiRsrq(), cellSignalStrengthNr.getCsiSinr());
            return dataSignalStrength;
        }

        @Override
        public DataSignalStrength parseSignalStrengthNoCell(SignalStrength signalStrength) {
            return newDataSignalStrength();
        }
    },
    /**
     * Covers null and unmatched inputs: each method ignores its argument, so null is tolerated,
     * and returns an object built from type 0; three of them also log that type. Its network type
     * 0 equals TelephonyManager.NETWORK_TYPE_UNKNOWN.
     */
    TYPE_OTHER(0, 0) {
        @Override
        public DataCellInfo parseCellInfo(CellInfo cellInfo) {
            DataCellInfo newDataCellInfo = newDataCellInfo();
            LogManager.d(ECellInfo.TAG, "dataCellInfo type: " + newDataCellInfo.getEnumType());
            return newDataCellInfo;
        }

        @Override
        public DataCellInfo parseCellLocation(CellLocation cellLocation) {
            return newDataCellInfo();
        }

        @Override
        public DataSignalStrength parseSignalStrength(SignalStrength signalStrength) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            LogManager.d(ECellInfo.TAG, "dataSignalStrength type: " + newDataSignalStrength.getEnumType());
            return newDataSignalStrength;
        }

        @Override
        public DataSignalStrength parseCellSignalStrength(CellInfo cellInfo) {
            return newDataSignalStrength();
        }

        @Override
        public DataSignalStrength parseSignalStrengthNoCell(SignalStrength signalStrength) {
            DataSignalStrength newDataSignalStrength = newDataSignalStrength();
            LogManager.d(ECellInfo.TAG, "dataSignalStrength type: " + newDataSignalStrength.getEnumType());
            return newDataSignalStrength;
        }
    };

    /**
     * Log tag shared by every constant's logging calls.
     */
    public static final String TAG = "ECellInfo_z";

    /**
     * Network type that toDataCellInfo and the CellInfo-based toDataSignalStrength record when the
     * caller's network type belongs to another family.
     */
    public final int networkType;
    public int type;

    /**
     * Builds identity from a CellInfo; every override returns an object carrying only this
     * constant's type when the argument is not its own subclass, including null.
     */
    public abstract DataCellInfo parseCellInfo(CellInfo cellInfo);

    /**
     * Same contract for the legacy CellLocation: CDMA wants CdmaCellLocation, and every other
     * radio family wants GsmCellLocation.
     */
    public abstract DataCellInfo parseCellLocation(CellLocation cellLocation);

    /**
     * Needs a CellInfo of this family: every override except TYPE_OTHER casts without checking, so
     * callers pick the constant with typeOf.
     */
    public abstract DataSignalStrength parseCellSignalStrength(CellInfo cellInfo);

    /**
     * Reads the first per-family entry of a SignalStrength and returns the bare object when there
     * is none; the argument must be non-null for every family except TYPE_OTHER.
     */
    public abstract DataSignalStrength parseSignalStrength(SignalStrength signalStrength);

    /**
     * Fallback for a SignalStrength without per-cell lists: only CDMA and WCDMA read anything,
     * through reflection, and the rest return just the type.
     */
    public abstract DataSignalStrength parseSignalStrengthNoCell(SignalStrength signalStrength);

    private ECellInfo(int type, int networkType) {
        this.type = type;
        this.networkType = networkType;
    }

    /**
     * Classifies by runtime class. Null and any unlisted subclass give TYPE_OTHER, whose methods
     * never touch the argument, which lets the converters below accept a null cellInfo.
     */
    public static ECellInfo typeOf(CellInfo cellInfo) {
        if (cellInfo == null) {
            return TYPE_OTHER;
        }
        if (cellInfo instanceof CellInfoLte) {
            return TYPE_LTE;
        }
        if (cellInfo instanceof CellInfoGsm) {
            return TYPE_GSM;
        }
        if (cellInfo instanceof CellInfoWcdma) {
            return TYPE_WCDMA;
        }
        if (cellInfo instanceof CellInfoCdma) {
            return TYPE_CDMA;
        }
        if (cellInfo instanceof CellInfoTdscdma) {
            return TYPE_TD_SCDMA;
        }
        if (cellInfo instanceof CellInfoNr) {
            return TYPE_NR;
        }
        return TYPE_OTHER;
    }

    /**
     * Groups TelephonyManager network types by family. Anything else, including unknown, maps to
     * TYPE_OTHER.
     */
    public static ECellInfo fromType(int networkType) {
        // Example: EDGE (2) maps to TYPE_GSM here, and HSPAP (15) maps to TYPE_WCDMA below.
        if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE
                || networkType == TelephonyManager.NETWORK_TYPE_GSM) {
            return TYPE_GSM;
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_UMTS || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSUPA || networkType == TelephonyManager.NETWORK_TYPE_HSPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
            return TYPE_WCDMA;
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_CDMA || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A || networkType == TelephonyManager.NETWORK_TYPE_1xRTT
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B || networkType == TelephonyManager.NETWORK_TYPE_EHRPD) {
            return TYPE_CDMA;
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            return TYPE_LTE;
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
            return TYPE_TD_SCDMA;
        }
        // The NR test is negated: anything that reached here and is not NR, such as IWLAN (18) or
        // unknown (0), ends up as TYPE_OTHER.
        if (networkType != TelephonyManager.NETWORK_TYPE_NR) {
            return TYPE_OTHER;
        }
        return TYPE_NR;
    }

    /**
     * The family comes only from networkType, so nothing is reconciled with a cell and the
     * caller's value is recorded as is. signalStrength must be non-null unless networkType maps to
     * TYPE_OTHER.
     */
    public static DataSignalStrength toDataSignalStrength(Context context, int networkType, SignalStrength signalStrength, int subId) {
        DataSignalStrength dataSignalStrength = fromType(networkType).parseSignalStrength(signalStrength);
        if (dataSignalStrength != null) {
            dataSignalStrength.setActualNetwork(networkType);
            // The two subId tests are complementary: a non-negative subId asks for the mode of
            // that subscription, a negative one for the overall cellular mode, and exactly one
            // lookup runs.
            if (subId >= 0) {
                dataSignalStrength.setNetworkMode(MobileInfoManager.getInstance().getConnectivityManagerCompat().getSubNetworkMode(subId, networkType));
            }
            if (subId < 0) {
                dataSignalStrength.setNetworkMode(MobileInfoManager.getInstance().getConnectivityManagerCompat().getCellularMode());
            }
        }
        return dataSignalStrength;
    }

    /**
     * The cell's class decides the parser, and the network type is replaced only when fromType
     * puts it in another family. Example: networkType 2 (EDGE) with a CellInfoGsm keeps 2, while
     * 13 (LTE) with a CellInfoGsm records 16 (GSM).
     */
    public static DataCellInfo toDataCellInfo(Context context, CellInfo cellInfo, int networkType, int subId) {
        ECellInfo eCellInfo = typeOf(cellInfo);
        DataCellInfo dataCellInfo = eCellInfo.parseCellInfo(cellInfo);
        if (fromType(networkType) != eCellInfo) {
            // Replaced after parsing but before the mode lookup, so both the recorded network and
            // getSubNetworkMode see the reconciled value; a null cellInfo turns any non-OTHER type
            // into 0.
            networkType = eCellInfo.networkType;
        }
        dataCellInfo.setActualNetwork(networkType);
        if (subId >= 0) {
            dataCellInfo.setNetworkMode(MobileInfoManager.getInstance().getConnectivityManagerCompat().getSubNetworkMode(subId, networkType));
        }
        if (subId < 0) {
            dataCellInfo.setNetworkMode(MobileInfoManager.getInstance().getConnectivityManagerCompat().getCellularMode());
        }
        return dataCellInfo;
    }

    public static DataSignalStrength toDataSignalStrength(Context context, CellInfo cellInfo, int networkType, int subId) {
        ECellInfo eCellInfo = typeOf(cellInfo);
        // Same reconciliation as toDataCellInfo, done before parsing: networkType 3 with a
        // CellInfoLte records 13.
        if (fromType(networkType) != eCellInfo) {
            networkType = eCellInfo.networkType;
        }
        // typeOf runs again on the same object and returns the same constant as eCellInfo, so the
        // unchecked cast inside parseCellSignalStrength matches the cell's class.
        DataSignalStrength dataSignalStrength = typeOf(cellInfo).parseCellSignalStrength(cellInfo);
        dataSignalStrength.setActualNetwork(networkType);
        if (subId >= 0) {
            dataSignalStrength.setNetworkMode(MobileInfoManager.getInstance().getConnectivityManagerCompat().getSubNetworkMode(subId, networkType));
        }
        if (subId < 0) {
            dataSignalStrength.setNetworkMode(MobileInfoManager.getInstance().getConnectivityManagerCompat().getCellularMode());
        }
        return dataSignalStrength;
    }

    /**
     * Fallback result of the identity parsers: a DataCellInfo built from this constant's type
     * alone.
     */
    public DataCellInfo newDataCellInfo() {
        return new DataCellInfo(this.type);
    }

    /**
     * Fallback result of the signal parsers, built the same way from this constant's type.
     */
    public DataSignalStrength newDataSignalStrength() {
        return new DataSignalStrength(this.type);
    }
}
