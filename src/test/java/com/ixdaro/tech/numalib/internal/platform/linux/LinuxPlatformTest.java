package com.ixdaro.tech.numalib.internal.platform.linux;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Linux platform reads the processor and NUMA layout the kernel exposes. */
class LinuxPlatformTest {

  /**
   * JUnit gives each test a fresh directory. The platform is built on it, so the files written
   * below are what it reads in place of the real /sys and /proc.
   */
  @TempDir Path root;

  private void write(final String file, final String content) throws IOException {
    final Path path = this.root.resolve(file);
    // Parent folders such as sys/devices/system/node/node1 must exist before the file can be
    // written.
    Files.createDirectories(path.getParent());
    // A newline is appended because kernel files end with one, so the parser has to cope with it.
    Files.writeString(path, content + "\n");
  }

  @Test
  void readsTheProcessorsAndTheNodes() throws IOException {
    write("sys/devices/system/cpu/online", "0-3,6-7");
    write("sys/devices/system/node/online", "0-1");
    write("sys/devices/system/node/node0/cpulist", "0-3");
    write("sys/devices/system/node/node1/cpulist", "6-7");
    write("sys/devices/system/node/node0/distance", "10 21");
    write("sys/devices/system/node/node1/distance", "21 10");

    final LinuxPlatform platform = new LinuxPlatform(this.root);
    // Online processors 0-3 and 6-7 make six. Ids 4 and 5 are offline, which is why asking for the
    // node of 4 throws below.
    assertThat(platform.getProcessorCount()).isEqualTo(6);
    assertThat(platform.getNUMANodeCount()).isEqualTo(2);
    assertThat(platform.isNumaAvailable()).isTrue();
    assertThat(platform.getNumaNode(2)).isZero();
    assertThat(platform.getNumaNode(7)).isEqualTo(1);
    assertThat(platform.numaDistance(0, 1)).isEqualTo(21);
    assertThatThrownBy(() -> platform.getNumaNode(4)).isInstanceOf(IllegalArgumentException.class);
  }

  @Test
  void withoutNumaLayoutTheMachineIsOneNode() throws IOException {
    // Only the online list is written. With no node directory the platform reports one node, 0,
    // and no NUMA.
    write("sys/devices/system/cpu/online", "0-5");

    final LinuxPlatform platform = new LinuxPlatform(this.root);
    assertThat(platform.getProcessorCount()).isEqualTo(6);
    assertThat(platform.getNUMANodeCount()).isEqualTo(1);
    assertThat(platform.isNumaAvailable()).isFalse();
    assertThat(platform.getNumaNode(5)).isZero();
  }

  @Test
  void strictOvercommitIsRefused() throws IOException {
    // Mode 2 is strict overcommit, which is refused. Mode 0, the heuristic default, passes.
    write("proc/sys/vm/overcommit_memory", "2");
    assertThatThrownBy(() -> new LinuxPlatform(this.root).ensureOverCommitMemoryParameter())
        .isInstanceOf(IllegalStateException.class);

    write("proc/sys/vm/overcommit_memory", "0");
    new LinuxPlatform(this.root).ensureOverCommitMemoryParameter();
  }
}
