#!/bin/sh
# fsinfo DIR: prints, as Java properties, the bytes used under DIR and the size, inodes and mount point of the
# file system holding it (read by com.ef.statistics.resources.FileSystem).
dir="$1"
echo "FS_PATH_USED_SIZE=$(du -sb "$dir" 2>/dev/null | cut -f1)"
df -P -B1 "$dir" | awk 'NR == 2 { print "FS_USED_SIZE=" $3; print "FS_AVAIL_SIZE=" $4; print "FS_MOUNT_POINT=" $6 }'
df -P -i "$dir" | awk 'NR == 2 { print "FS_USED_INODES=" $3; print "FS_AVAIL_INODES=" $4 }'
