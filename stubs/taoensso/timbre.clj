;; Stand-in for the taoensso.timbre library: only the members that h2-db-upgrade calls.
(ns taoensso.timbre)

(defn info [& args]
  (apply println args))

(defn infof [fmt & args]
  (println (apply format fmt args)))
