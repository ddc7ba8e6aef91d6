/*
 * Upgrades the stored Realm schema step by step, starting from an older schema version, by editing
 * the dynamic schema passed to migrate. Each block checks for one exact version, applies that
 * version's changes and then increments oldVersion. Because of that increment, a database several
 * versions behind falls through every later block in turn within a single call. Later steps look
 * up classes that earlier ones created, such as OfflineSong being linked from OfflineAlbum, so the
 * blocks must stay in ascending order.
 */
package com.ralderex.utils;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Realm calls migrate when the schema version on disk is lower than the configured one. A new
 * schema change belongs at the end, as another if block keyed on the next version number.
 */
public class MyMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // For example, a database at version 1 runs this block, and because oldVersion becomes 2
        // it also runs every block after it. A database already at version 5 skips straight to the
        // version-5 block.
        if (oldVersion == 1) {
            // Adding a non-nullable boolean gives existing rows the type's default, so songs
            // stored before this step start with inPlaylist false.
            schema.get("OfflineSong").addField("inPlaylist",boolean.class);
            oldVersion++;
        }

        if (oldVersion == 2) {
            // The album class holds its tracks as a list of OfflineSong, so OfflineSong must
            // already be in the schema when this runs. id is the primary key.
            schema.create("OfflineAlbum")
                    .addField("id",String.class,FieldAttribute.PRIMARY_KEY)
                    .addField("name",String.class)
                    .addField("imageUrl",String.class)
                    .addField("shareUrl",String.class)
                    .addField("artistName",String.class)
                    .addField("artistId",String.class)
                    .addRealmListField("offlineSongs",schema.get("OfflineSong"));
            oldVersion++;
        }

        if (oldVersion == 3) {
            // VideoWatchPeriod links to a list of VideoWatchStat, so VideoWatchStat is created
            // first within the same step.
            schema.create("VideoWatchStat")
                    .addField("videoFileId",String.class, FieldAttribute.INDEXED)
                    .addField("listenCount",int.class);

            schema.create("VideoWatchPeriod")
                    .addField("listenTime",long.class, FieldAttribute.INDEXED)
                    .addRealmListField("videWatchStats",schema.get("VideoWatchStat"));
            oldVersion++;
        }

        if (oldVersion == 4) {
            // At this version, uncompleted downloads are kept as a plain list of strings. The
            // version-5 step below replaces that list with UnCompletedVideoFile objects.
            schema.create("OfflineVideo")
                    .addField("id", String.class, FieldAttribute.INDEXED)
                    .addField("name", String.class)
                    .addField("streamUrl", String.class)
                    .addField("coverUrl", String.class)
                    .addField("shareUrl", String.class)
                    .addRealmListField("uncompletedUrls", String.class);
            oldVersion++;
        }

        if(oldVersion == 5){
            schema.create("UnCompletedVideoFile")
                    .addField("downloadUrl", String.class)
                    .addField("fileName", String.class)
                    .addField("videoFileId", String.class);
            // Existing entries in uncompletedUrls are dropped rather than converted: the field is
            // removed and an empty object list is added in its place. The null check skips this
            // when OfflineVideo is absent.
            RealmObjectSchema offlineVideoSchema = schema.get("OfflineVideo");
            if(offlineVideoSchema != null) {
                offlineVideoSchema.removeField("uncompletedUrls");
                offlineVideoSchema.addRealmListField("unCompletedVideoFiles",schema.get("UnCompletedVideoFile"));
            }
            oldVersion++;
        }

        if(oldVersion == 6){
            schema.get("OfflineVideo").addField("partCount",int.class);
            oldVersion++;
        }

        if(oldVersion == 7){
            schema.get("UnCompletedVideoFile").addField("downloadStatus",String.class);
            oldVersion++;
        }

        if(oldVersion == 8){
            schema.get("OfflineVideo").addField("mediaFileName",String.class);
            oldVersion++;
        }

        if(oldVersion == 9){
            schema.get("OfflineSong").addField("createdAt",Date.class);
            oldVersion++;
        }

        if (oldVersion == 10){
            schema.get("OfflineVideo").addField("date",String.class);
            oldVersion++;
        }

        if(oldVersion == 11){
            schema.get("UnCompletedVideoFile").addField("sortOrder",int.class);
            oldVersion++;
        }

        if (oldVersion == 12){
            // LatestSong stores every column as a string, duration included, and uses id as its
            // primary key.
            schema.create("LatestSong")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("artistId",String.class)
                    .addField("name",String.class)
                    .addField("artistName",String.class)
                    .addField("shareUrl",String.class)
                    .addField("coverUrl",String.class)
                    .addField("duration",String.class)
                    .addField("dUrl",String.class)
                    .addField("videoFileId",String.class)
                    .addField("artistCode",String.class)
                    .addField("dinlemeSany",String.class)
                    .addField("gocurmeSany",String.class)
                    .addField("playlistId",String.class)
                    .addField("albumId",String.class)
                    .addField("songUrl",String.class);
            oldVersion++;
        }

        if (oldVersion == 13){
            schema.get("OfflineVideo").addField("videoTypeId",String.class);
            oldVersion++;
        }
        if (oldVersion == 14){
            schema.get("OfflineSong").addField("sortOrder",int.class);
            oldVersion++;
        }
        if (oldVersion == 15){
            schema.get("LatestSong").addField("sortOrder",int.class);
            oldVersion++;
        }
        if (oldVersion == 16){
            // No step here creates OfflinePlaylist, so schema.get must find it already in the
            // stored schema by version 16.
            schema.get("OfflinePlaylist").addField("sortOrder",int.class);
            schema.get("OfflineAlbum").addField("sortOrder",int.class);
            oldVersion++;
        }
        if (oldVersion == 17){
            schema.get("OfflineVideo").addField("sortOrder",int.class);
            oldVersion++;
        }
        if (oldVersion == 18){
            schema.create("AdvBanner")
                    .addField("id",String.class)
                    .addField("listType",String.class)
                    .addField("bannerId",String.class)
                    .addField("itemId",String.class)
                    .addField("bannerUrl",String.class)
                    .addField("url",String.class)
                    .addField("title",String.class)
                    .addField("titleRu",String.class)
                    .addField("position",int.class)
                    .addField("gif",boolean.class)
                    .addField("justValidated",boolean.class);
            oldVersion++;
        }

        // Both new list fields, viewPeriods and clickPeriods, hold AdEventPeriod objects. They sit
        // beside the new type and viewCountLocal columns on AdvBanner.
        if(oldVersion == 19){
            RealmObjectSchema advBannerSchema = schema.get("AdvBanner");
            advBannerSchema.addField("type",String.class);
            advBannerSchema.addField("viewCountLocal",int.class);
            advBannerSchema.addRealmListField("viewPeriods",schema.get("AdEventPeriod"));
            advBannerSchema.addRealmListField("clickPeriods",schema.get("AdEventPeriod"));
        }
    }
}
