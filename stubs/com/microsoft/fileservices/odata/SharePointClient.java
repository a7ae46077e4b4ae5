/*
 * Stand-in for com.microsoft.fileservices.odata.SharePointClient of the Office 365 SDK for
 * Android, which no registry serves: the request builders the app calls. The service is not
 * reached from this build: every request fails with DiscoveryClient.ServiceUnavailable.
 */
package com.microsoft.fileservices.odata;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.discoveryservices.odata.DiscoveryClient;
import com.microsoft.fileservices.File;
import com.microsoft.fileservices.Folder;
import com.microsoft.fileservices.Item;
import com.microsoft.services.odata.impl.DefaultDependencyResolver;

import java.io.InputStream;
import java.util.List;

public class SharePointClient {
    private static <T> ListenableFuture<T> unavailable() {
        return Futures.immediateFailedFuture(new DiscoveryClient.ServiceUnavailable());
    }

    public static class ItemCollectionFetcher {
        public ListenableFuture<List<Item>> read() {
            return unavailable();
        }

        public ListenableFuture<Item> add(Item item) {
            return unavailable();
        }

        public ItemFetcher getById(String id) {
            return new ItemFetcher();
        }
    }

    public static class ItemFetcher {
        public ItemFetcher addHeader(String name, String value) {
            return this;
        }

        public ListenableFuture<Item> read() {
            return unavailable();
        }

        public ListenableFuture<Void> delete() {
            return unavailable();
        }

        public FolderFetcher asFolder() {
            return new FolderFetcher();
        }

        public FileFetcher asFile() {
            return new FileFetcher();
        }
    }

    public static class FolderFetcher {
        public FolderFetcher addHeader(String name, String value) {
            return this;
        }

        public ItemCollectionFetcher getchildren() {
            return new ItemCollectionFetcher();
        }

        public ListenableFuture<Item> update(Folder folder) {
            return unavailable();
        }
    }

    public static class FileFetcher {
        public FileFetcher addHeader(String name, String value) {
            return this;
        }

        public ListenableFuture<InputStream> getStreamedContent() {
            return unavailable();
        }

        public ListenableFuture<Void> putContent(byte[] content) {
            return unavailable();
        }

        public ListenableFuture<Item> update(File file) {
            return unavailable();
        }
    }

    public SharePointClient(String endpoint, DefaultDependencyResolver resolver) {
    }

    public ItemCollectionFetcher getfiles() {
        return new ItemCollectionFetcher();
    }
}
