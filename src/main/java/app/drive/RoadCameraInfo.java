/*
 * Holds one road camera or radar record and builds its display label in Uzbek or Russian,
 * according to DriveActivity.isUzbek.
 */
package app.drive;

import android.location.Location;

import java.util.ArrayList;

import uz.xarita.DriveActivity;

/** Yo'ldagi kamera/post ma'lumotlari. */
public final class RoadCameraInfo {
    public final ArrayList kinds = new ArrayList();
    public Location location;
    public double latitude;
    public double longitude;
    public boolean isRadar;
    /** Radar yo'nalishi: "ort" (orqadan) yoki "oldin" (oldindan). */
    public String radarSide = "";
    /** qizil / kamar / polosa / toxta / qarshi / piyoda ... */
    public String cameraKind = "";
    public boolean stationary;
    public int speedLimit;

    /**
     * Radar records are labelled by side only. For cameras the checks run in order: red light,
     * average speed and lane come before stationary, so stationary overrides only oncoming and
     * pedestrian. Any unmatched kind falls back to the generic camera label.
     */
    public final String getLabel() {
        if (isRadar) {
            if ("ort".equals(radarSide)) return DriveActivity.isUzbek ? "Радар, ортдан" : "Радар, сзади";
            if ("oldin".equals(radarSide)) return DriveActivity.isUzbek ? "Радар, олдиндан" : "Радар, спереди";
            return "Радар";
        }
        if ("qizil".equals(cameraKind)) return DriveActivity.isUzbek ? "Қизил чироқ" : "Красный свет";
        if ("kamar".equals(cameraKind)) return DriveActivity.isUzbek ? "Камар" : "Средняя";
        if ("polosa".equals(cameraKind)) return "Полоса";
        if (stationary || "toxta".equals(cameraKind)) return DriveActivity.isUzbek ? "Тўхтаб туриш" : "Стоянка";
        if ("qarshi".equals(cameraKind)) return DriveActivity.isUzbek ? "Қарама-қарши" : "Встречка";
        if ("piyoda".equals(cameraKind)) return DriveActivity.isUzbek ? "Пиёда" : "Пешеход";
        return "Камера";
    }
}
