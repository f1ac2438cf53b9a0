;; Stand-in for the babashka.fs library: only the members that h2-db-upgrade calls.
(ns babashka.fs
  (:require [clojure.java.io :as io])
  (:import (java.nio.file CopyOption Files)
           (java.nio.file.attribute FileAttribute)))

(defn create-temp-dir [{:keys [prefix]}]
  (Files/createTempDirectory prefix (make-array FileAttribute 0)))

;; Unlike babashka.fs, which throws when dest exists unless :replace-existing is given, and copies
;; into dest when it is a directory, this stub writes over dest as a file.
(defn copy [src dest]
  (with-open [in (io/input-stream src)]
    (io/copy in (io/file dest))))

(defn move [src dest]
  (Files/move (.toPath (io/file src)) (.toPath (io/file dest)) (make-array CopyOption 0)))

(defn delete-tree [dir]
  (doseq [f (reverse (file-seq (io/file (str dir))))]
    (io/delete-file f)))
