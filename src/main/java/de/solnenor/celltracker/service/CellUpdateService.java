package de.solnenor.celltracker.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CellUpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
